/*
 * Holds two literal integer identifiers in public, non-final static fields.
 */
package app.resources;

public abstract class ResourceIdsB {
    public static int ID_a = 2131166070;
    public static int ID_b = 2131166072;
}
