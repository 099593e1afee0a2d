/*
 * Holds six literal integer identifiers in reassignable static fields, then final constants copied
 * from the app's R.plurals table for shape items, nodes, other objects, paths, polygons and
 * multipolygons.
 */
package app.resources;

public abstract class ResourceIdsF {
    public static int ID_a = 2131755013;
    public static int ID_b = 2131755016;
    public static int ID_c = 2131755017;
    public static int ID_d = 2131755019;
    public static int ID_e = 2131755020;
    public static int ID_f = 2131755024;
    // shape list
    public static final int shapeItemCount = com.miberen.mapapp.R.plurals.shape_items;
    /**
     * Plural resources let Android choose the wording by quantity, so 1 node and 3 nodes can read
     * differently.
     */
    public static final int nodeCount = com.miberen.mapapp.R.plurals.feature_nodes;
    public static final int otherObjectCount = com.miberen.mapapp.R.plurals.feature_other_objects;
    public static final int pathCount = com.miberen.mapapp.R.plurals.feature_paths;
    public static final int polygonCount = com.miberen.mapapp.R.plurals.feature_polygons;
    public static final int multiPolygonCount = com.miberen.mapapp.R.plurals.feature_multi_polygons;
}
