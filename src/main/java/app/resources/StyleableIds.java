/*
 * Pairs attribute-value arrays with zero-based index constants: taking the ATTRS_ arrays in letter
 * order, the ID_ fields lettered after each one count from 0 up to that array's length minus one.
 * For example, ATTRS_c has seven entries and ID_d through ID_j run 0 to 6.
 */
package app.resources;

public abstract class StyleableIds {
    public static int[] ATTRS_a = {2130969976};

    // attribute indices into the ATTRS_ arrays
    public static int ID_b = 0;
    public static int ID_d = 0;
    public static int ID_e = 1;
    public static int ID_f = 2;
    public static int ID_g = 3;
    public static int ID_h = 4;
    public static int ID_i = 5;
    public static int ID_j = 6;
    /**
     * ID_l indexes ATTRS_k, ID_n and ID_o index ATTRS_m, ID_q to ID_s index ATTRS_p, ID_u indexes
     * ATTRS_t.
     */
    public static int ID_l = 0;
    public static int ID_n = 0;
    public static int ID_o = 1;
    public static int ID_q = 0;
    public static int ID_r = 1;
    public static int ID_s = 2;
    public static int ID_u = 0;
    public static int ID_w = 0;
    public static int ID_x = 1;
    public static int ID_y = 2;
    public static int[] ATTRS_c = {2130968994, 2130968995, 2130968996, 2130968997, 2130969290, 2130969977, 2130969985};
    public static int[] ATTRS_k = {2130969642};
    public static int[] ATTRS_m = {2130969040, 2130969041};
    public static int[] ATTRS_p = {2130969111, 2130969112, 2130969113};
    public static int[] ATTRS_t = {2130969221};
    public static int[] ATTRS_v = {2130969718, 2130969719, 2130969720};
}
