/*
 * Holds four literal integer identifiers in public static fields that remain reassignable.
 */
package app.resources;

public abstract class ResourceIdsA {
    public static int ID_a = 2131100283;
    public static int ID_b = 2131100564;
    public static int ID_c = 2131100565;
    public static int ID_d = 2131100566;
}
