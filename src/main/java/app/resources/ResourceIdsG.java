/*
 * Holds a single literal integer identifier in a reassignable static field.
 */
package app.resources;

public abstract class ResourceIdsG {
    public static int ID_a = 2131820549;
}
