/*
 * Resolves an enum constant by name through Enum.valueOf on a raw Class.
 */
package app.funcs;

abstract class EnumHelper {
    public static Object valueOf(Class enumType, String name) {
        return Enum.valueOf(enumType, name);
    }
}
