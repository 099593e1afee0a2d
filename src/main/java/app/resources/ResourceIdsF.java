package app.resources;

public abstract class ResourceIdsF {
    public static int ID_a = 2131755013;
    public static int ID_b = 2131755016;
    public static int ID_c = 2131755017;
    public static int ID_d = 2131755019;
    public static int ID_e = 2131755020;
    public static int ID_f = 2131755024;
}
