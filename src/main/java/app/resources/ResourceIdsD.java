/*
 * Declares twenty-two integer identifiers as public static fields that are not final, so they can
 * be reassigned, followed by one final constant copied from the app's generated R.id table.
 */
package app.resources;

public abstract class ResourceIdsD {
    /**
     * These are literals rather than R references, so regenerating resources never changes them,
     * and their values rise with the letter suffix.
     */
    public static int ID_a = 2131296426;
    public static int ID_b = 2131296446;
    public static int ID_c = 2131296569;
    public static int ID_d = 2131296570;
    public static int ID_e = 2131296573;
    public static int ID_f = 2131296578;
    public static int ID_g = 2131296782;
    public static int ID_h = 2131296787;
    public static int ID_i = 2131296806;
    public static int ID_j = 2131297384;
    public static int ID_k = 2131297481;
    public static int ID_l = 2131297484;
    public static int ID_m = 2131297487;
    public static int ID_n = 2131297488;
    public static int ID_o = 2131297551;
    public static int ID_p = 2131297552;
    public static int ID_q = 2131297553;
    public static int ID_r = 2131297554;
    public static int ID_s = 2131297555;
    public static int ID_t = 2131297556;
    public static int ID_u = 2131297576;
    public static int ID_v = 2131297623;
    // data fields
    public static final int bt_field_action = com.miberen.mapapp.R.id.bt_field_action;
}
