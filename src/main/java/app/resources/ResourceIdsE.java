/*
 * Holds eleven literal integer identifiers in reassignable static fields, with values rising along
 * the letter suffix.
 */
package app.resources;

public abstract class ResourceIdsE {
    public static int ID_a = 2131492991;
    public static int ID_b = 2131492992;
    public static int ID_c = 2131492993;
    public static int ID_d = 2131492994;
    public static int ID_e = 2131492995;
    public static int ID_f = 2131492996;
    public static int ID_g = 2131492997;
    /**
     * Skips one value after ID_g, so the run is not contiguous.
     */
    public static int ID_h = 2131492999;
    public static int ID_i = 2131493117;
    public static int ID_j = 2131493159;
    public static int ID_k = 2131493283;
}
