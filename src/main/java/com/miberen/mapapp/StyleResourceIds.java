/*
 * Gathers Android resource ids in one place: eleven int fields holding literal ids, and final
 * constants that alias plural resources from R.plurals for counts of tracks, waypoints, routes,
 * photos, folders and similar items. Several constants point at the same plural, so editing one
 * plural resource changes the text of every alias.
 */
package com.miberen.mapapp;

public abstract class StyleResourceIds {
   /**
    * These fields are not final, so any code can reassign them at runtime, unlike the plural
    * constants below.
    */
   public static int resIdA = 2131755009;
   public static int resIdB = 2131755010;
   public static int resIdC = 2131755011;
   public static int resIdD = 2131755012;
   public static int resIdE = 2131755014;
   public static int resIdF = 2131755018;
   public static int resIdG = 2131755019;
   public static int resIdH = 2131755021;
   public static int resIdI = 2131755023;
   public static int resIdJ = 2131755025;
   public static int resIdK = 2131755026;
   public static final int tracks = R.plurals.tracks;
   public static final int searchHistoryEntries = R.plurals.searchHistoryEntries;
   public static final int track_segments = R.plurals.track_segments;
   public static final int waypoints = R.plurals.waypoints;
   public static final int selectedGroupCount = R.plurals.selectedGroupCount;
   /**
    * routesCount, routesPlural and routes all resolve to R.plurals.routes.
    */
   public static final int routesCount = R.plurals.routes;
   /**
    * Same resource as waypoints and waypointsPlural.
    */
   public static final int waypointCount = R.plurals.waypoints;
   public static final int itemCount = R.plurals.itemCount;
   public static final int folderCount = R.plurals.folderCount;
   // backup and restore
   public static final int waypointsPlural = R.plurals.waypoints;
   public static final int tracksPlural = R.plurals.tracks;
   public static final int routesPlural = R.plurals.routes;
   public static final int photosPlural = R.plurals.backup_photos;
   public static final int measurementsPlural = R.plurals.backup_measurements;
   // shape list
   public static final int c = R.plurals.shape_folders;
   // View-based restore screen, data protection page
   public static final int routes = R.plurals.routes;
   public static final int photos = R.plurals.backup_photos;
   /**
    * ITEMS reuses the search history plural, not the itemCount one.
    */
   public static final int ITEMS = R.plurals.searchHistoryEntries;
   // track list rows, measure summary
   public static final int pointCount = R.plurals.pointCount;
   public static final int segments = R.plurals.segments;
   // the folder-based route list's rows (ui/P2PRouteListAdapter)
   public static final int points = R.plurals.points;
}
