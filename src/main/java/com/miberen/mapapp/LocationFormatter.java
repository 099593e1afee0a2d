package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import app.route.GeoPoint;
import com.miberen.mapapp.model.BBox84;

/**
 * Base interface for location formatters (providing methods to format coordinates, locations, bounds etc.).
 *
 */
public interface LocationFormatter {

    /**
     * Display name of this formatter, resolved through the given context.
     */
    String getDisplayName(Context ctx);

    /**
     * @param loc Location instance.
     * @param separator The separator to use.
     * @return A formatted value.
     */
    String formatLocationOnly(Location loc, String separator);

    /**
     * Format a location with the type of the output added.
     *
     * @param loc Location instance.
     * @param separator The separator to use.
     * @return A formatted value.
     */
    String formatLocationWithContext(Context ctx, Location loc, String separator);

    /**
     * Format the given bounds.
     *
     * @param bounds The geo bounds.
     * @param separator The separator to use.
     * @return The formatted string.
     */
    String formatBounds(BBox84 bounds, String separator);

    /**
     * Format the coordinates from the given parameters.
     *
     * @param lat The latitude value.
     * @param lng The longitude value.
     * @return A string representing the given coordinates.
     */
    String formatCoordinates(double lat, double lng, String separator);

    /**
     * Format the coordinates from the given parameters with the type of the output added.
     *
     * @param lat The latitude value.
     * @param lng The longitude value.
     * @return A string representing the given coordinates.
     */
    String formatCoordinatesWithContext(Context ctx, double lat, double lng, String separator);

    /**
     * Format the given value.
     *
     * @param point The point to format.
     * @return The formatted value.
     */
    String formatUnit(GeoPoint point, String separator);

    /**
     * Format the given value with the type of the output added.
     *
     * @param point The point to format.
     * @return The formatted value.
     */
    String formatUnitWithContext(Context ctx, GeoPoint point, String separator);

    // the default separator (a space) for the Kotlin callers that pass none (shape details)
    default String formatUnit(GeoPoint point) { return formatUnit(point, " "); }

    /**
     * Shortcut for callers without a separator: bounds are joined with a single space.
     */
    default String formatBounds(BBox84 bounds) { return formatBounds(bounds, " "); }

    /**
     * Helpers that take a bit mask of omitted arguments. A set bit puts a space in place of the
     * separator passed. A non-null last argument always throws, so callers must pass null there.
     */
    abstract class LocationFormatterDefaults {

        /**
         * Format the coordinates, using a space as default separator.
         *
         * @param lat The latitude value.
         * @param lng The longitude value.
         * @return A string representing the given coordinates.
         */
        public static String formatCoordinatesDefault(LocationFormatter formatter, double lat, double lng, String separator, int i, Object obj){
            // Only null is accepted here; anything else aborts with UnsupportedOperationException.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Bit 4 marks the separator, the third argument after lat (1) and lng (2). For
            // example, i = 4 turns any passed separator into " ".
            if ((i & 4) != 0) {
                separator = " ";
            }
            return formatter.formatCoordinates(lat, lng, separator);
        }

        /**
         * Format the given value, using a space as default separator.
         *
         * @param point The point to format.
         * @return The formatted value.
         */
        public static String formatUnitDefault(LocationFormatter formatter, GeoPoint point, String separator, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Bit 2 marks the separator, the argument after point (1).
            if ((i & 2) != 0) {
                separator = " ";
            }
            return formatter.formatUnit(point, separator);
        }

        /**
         * @param loc Location instance.
         * @param separator The separator to use, a space by default.
         * @return A formatted value.
         */
        public static String formatLocationOnlyDefault(LocationFormatter formatter, Location loc, String separator, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Bit 2 marks the separator, the argument after loc (1).
            if ((i & 2) != 0) {
                separator = " ";
            }

            return formatter.formatLocationOnly(loc, separator);
        }


        /**
         * Format the given bounds, using a space as default separator.
         *
         * @param bounds The geo bounds.
         * @param separator The separator to use.
         * @return The formatted string.
         */
        public static String formatBoundsDefault(LocationFormatter formatter, BBox84 bounds, String separator, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Bit 2 marks the separator, the argument after bounds (1).
            if ((i & 2) != 0) {
                separator = " ";
            }
            return formatter.formatBounds(bounds, separator);
        }

        /**
         * Format the coordinates with the type of the output added, using a space as default separator.
         *
         * @param lat The latitude value.
         * @param lng The longitude value.
         * @return A string representing the given coordinates.
         */
        public static String formatCoordinatesWithContextDefault(LocationFormatter formatter, Context cxt, double lat, double lng, String separator, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Bit 8 marks the separator, after ctx (1), lat (2) and lng (4).
            if ((i & 8) != 0) {
                separator = " ";
            }
            return formatter.formatCoordinatesWithContext(cxt, lat, lng, separator);
        }

        /**
         * Format the given value with the type of the output added, using a space as default separator.
         *
         * @param point The point to format.
         * @return The formatted value.
         */
        public static String formatUnitWithContextDefault(LocationFormatter formatter, Context cxt, GeoPoint point, String separator, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Bit 4 marks the separator, after ctx (1) and point (2).
            if ((i & 4) != 0) {
                separator = " ";
            }
            return formatter.formatUnitWithContext(cxt, point, separator);
        }

        /**
         * Format a location with the type of the output added, using a space as default separator.
         *
         * @param loc Location instance.
         * @param separator The separator to use.
         * @return A formatted value.
         */
        public static String formatLocationWithContextDefault(LocationFormatter formatter, Context cxt, Location loc, String separator, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Bit 4 marks the separator, after ctx (1) and loc (2).
            if ((i & 4) != 0) {
                separator = " ";
            }
            return formatter.formatLocationWithContext(cxt, loc, separator);
        }
    }
}
