/*
 * Keeps resource identifiers for dimension values and preference screen XML as static fields, so
 * other code can use these names instead of the generated resource class directly. The dimen
 * fields are plain numbers and are not final, so they can be reassigned at runtime. The preference
 * fields are final copies of entries from the generated R.xml class and are fixed when the class
 * is initialized. The class declares nothing but static fields, so it is only used through them.
 */
package com.miberen.mapapp;

public abstract class DimenResIds {
    /**
     * These are raw resource identifiers, not sizes; a Resources lookup is needed to turn one into
     * an actual dimension or pixel value.
     */
    public static int dimenA = 2132148231;
    public static int dimenB = 2132148232;
    public static int dimenC = 2132148233;
    public static int dimenD = 2132148234;
    public static int dimenE = 2132148235;
    public static int dimenF = 2132148236;
    public static int dimenG = 2132148237;
    public static int dimenH = 2132148238;
    public static int dimenI = 2132148239;
    public static int dimenJ = 2132148240;
    public static int dimenK = 2132148241;
    public static int dimenL = 2132148242;
    public static int dimenM = 2132148243;
    public static int dimenN = 2132148244;
    public static int dimenO = 2132148245;
    public static int dimenP = 2132148247;
    public static int dimenQ = 2132148248;
    public static int dimenR = 2132148249;
    public static int dimenS = 2132148250;
    public static int dimenT = 2132148251;
    public static int dimenU = 2132148252;
    public static int dimenV = 2132148253;
    public static int dimenW = 2132148254;
    public static int dimenX = 2132148255;
    public static final int PREFS_MAIN = R.xml.prefs_main;
    /**
     * main_prefs and PREFS_MAIN both hold the prefs_main identifier, so either name loads the same
     * preference screen.
     */
    public static final int main_prefs = R.xml.prefs_main;
    public static final int PREFS_SIMPLE = R.xml.prefs_simple;
    public static final int PREFS_APPEARANCE = R.xml.prefs_appearance;
    public static final int PREFS_EXPORT = R.xml.prefs_export;
    public static final int PREFS_RESOURCE_H = R.xml.prefs_resource_h;
    public static final int PREFS_RESOURCE_I = R.xml.prefs_resource_i;
    public static final int PREFS_RESOURCE_L = R.xml.prefs_resource_l;
    public static final int PREFS_RESOURCE_M = R.xml.prefs_resource_m;
    public static final int PREFS_RESOURCE_P = R.xml.prefs_resource_p;
    public static final int unitsPreferences = R.xml.prefs_units;
    public static final int prefsLayout = R.xml.prefs_tablet;
    public static final int trackStylePreferences = R.xml.prefs_track_style;
    public static final int routeStylePrefs = R.xml.prefs_route_style;
    /**
     * prefsXml refers to the live track style screen, despite its general name.
     */
    public static final int prefsXml = R.xml.prefs_live_track_style;
    public static final int prefs_map_waypoints = R.xml.prefs_map_waypoints;
    // settings pages
    public static final int PREFS_DATA_PROTECTION = R.xml.prefs_data_protection;
    public static final int PREFS_LOCATION = R.xml.prefs_location;
    public static final int PREFS_MARKER = R.xml.prefs_marker;
    public static final int routeNavStylePrefs = R.xml.prefs_route_nav_style;
}
