package app.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kotlin.collections.ArraysKt;
import kotlin.sequences.Sequence;

/** The steps of kotlin-reflect's parameterizedTypeArguments: walk out through the owner types, list their type arguments. */
abstract class TypeUtils {
    static ParameterizedType getOwnerType(ParameterizedType type) {
        Type owner = type.getOwnerType();
        return owner instanceof ParameterizedType ? (ParameterizedType) owner : null;
    }

    static Sequence<Type> getTypeArguments(ParameterizedType type) {
        return ArraysKt.asSequence(type.getActualTypeArguments());
    }
}
