/*
 * Static entry points for obtaining serialization codecs and lists of type-argument codecs. Every
 * method forwards its arguments unchanged to the same-named static method on BaseActivity and
 * returns that result, so lookup rules, null handling and errors are all decided there. The class
 * is abstract and holds only static members.
 */
package app.serialization;

import app.modules.SerializerModule;
import app.reflect.ClassRef;
import app.reflect.TypeInfo;

import app.util.function.ZeroArgFunction;

import java.util.List;

public abstract class SerializersKt {
    public static final SerializationCodec createSerializer(ClassRef type, List value, ZeroArgFunction value2) {
        return BaseActivity.createSerializer(type, value, value2);
    }

    public static final SerializationCodec serializerFor(SerializerModule module, TypeInfo value) {
        return BaseActivity.serializerFor(module, value);
    }

    public static final SerializationCodec serializerOf(TypeInfo value) {
        return BaseActivity.serializerOf(value);
    }

    /**
     * Kept apart from serializerFor because BaseActivity handles the nullable lookup separately;
     * both take the same module and type.
     */
    public static final SerializationCodec nullableSerializerFor(SerializerModule module, TypeInfo value) {
        return BaseActivity.nullableSerializerFor(module, value);
    }

    public static final SerializationCodec builtinSerializer(ClassRef type) {
        return BaseActivity.builtinSerializer(type);
    }

    /**
     * The boolean flag is forwarded as given, with no default applied here.
     */
    public static final List typeArgsSerializers(SerializerModule module, List value, boolean value2) {
        return BaseActivity.typeArgsSerializers(module, value, value2);
    }
}
