/*
 * Chooses the starting list of field ids for a screen's group of views, plus a preference name
 * specific to the screen orientation. Each nested subclass builds its list with its own
 * createFields, which calls addFieldIfRoom in priority order with the view count as the limit, so
 * the list never holds more ids than there are views. getCoordFormat picks the coordinate id from
 * the default shared preferences. createFields runs as a superclass constructor argument, before
 * the base init checks the inputs and adds the orientation suffix.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Base class to setup default field sets for different screens like location, geotrack, etc.
 */
abstract class DefaultFieldSets(ctx: Context, val views: ArrayList<android.view.View>, val defFields : ArrayList<Int>, prefsName: String?){
    /**
     * Holds the suffixed name set in init. Inside init, the bare name prefsName means the raw
     * constructor parameter, and this.prefsName means this property.
     */
    val prefsName: String
        get() = field

    init {
        // An empty views list always fails here too, because createFields then gets a limit of 0
        // and returns an empty list.
        if (views.isEmpty() || defFields.isEmpty()) throw IllegalArgumentException()
        if (prefsName == null) throw IllegalArgumentException()

        // For example, "omDfNav" becomes "omDfNav_land" when R.bool.landscape is true and
        // "omDfNav_port" otherwise.
        this.prefsName = "$prefsName${if(ctx.resources.getBoolean(R.bool.landscape)) "_land" else "_port"}"
    }

    companion object {

        // add a field  to this default fields list if there is room for more.
        internal fun addFieldIfRoom(defaultFields: ArrayList<Int>, maxFields: Int, fieldResId: Int): Boolean {
            // Returns true only when the id was appended. With maxFields 2, a third call leaves
            // two entries and returns false. Duplicate ids are not checked, and every caller here
            // ignores the result.
            if (defaultFields.size < maxFields) {
                defaultFields.add(fieldResId)
                return true
            }
            return false
        }

        /**
         * Any stored value other than the mgrs or utm strings gives 23. This includes the latlon
         * default that getString returns when the key is missing.
         */
        internal fun getCoordFormat(ctx: Context): Int {
            val s: String? = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("pref_def_coord_format", "pref_def_coords_latlon")
            return if (s == "pref_def_coords_mgrs") {
                41
            } else if (s == "pref_def_coords_utm") {
                40
            } else {
                23
            }
        }
    }

    /**
     * Default field set referenced in the Location view.
     */
    class LocationFieldSet(ctx: Context, views: ArrayList<android.view.View>)
        : DefaultFieldSets(ctx ,views, createFields(ctx, views.size),"omDfLocMe") {

        companion object {
            /**
             * With three views the list is the coordinate id, 7 and 33, and 19, 1 and 3 are
             * dropped. With six or more views, all six ids are used.
             */
            internal fun createFields(ctx: Context, maxFields: Int): ArrayList<Int> {
                return ArrayList<Int>().apply {
                    addFieldIfRoom(this, maxFields, getCoordFormat(ctx))
                    addFieldIfRoom(this, maxFields, 7)
                    addFieldIfRoom(this, maxFields, 33)
                    addFieldIfRoom(this, maxFields, 19)
                    addFieldIfRoom(this, maxFields, 1)
                    addFieldIfRoom(this, maxFields, 3)
                }
            }
        }
    }

    /**
     * Default field set referenced in the record track view.
     */
    class RecordFieldSet(ctx: Context, views: ArrayList<android.view.View>)
        : DefaultFieldSets(ctx, views, createFields(ctx, views.size), "omDfRc") {

        companion object {
            /**
             * The coordinate id comes last here, so it appears only with at least six views. With
             * four views the list is 1, 24, 26, 2.
             */
            internal fun createFields(ctx: Context, maxFields: Int): ArrayList<Int> {
                return ArrayList<Int>().apply {
                    addFieldIfRoom(this, maxFields, 1)
                    addFieldIfRoom(this, maxFields, 24)
                    addFieldIfRoom(this, maxFields, 26)
                    addFieldIfRoom(this, maxFields, 2)
                    addFieldIfRoom(this, maxFields, 7)
                    addFieldIfRoom(this, maxFields, getCoordFormat(ctx))
                }
            }
        }
    }

    /**
     * Default field set referenced in the geo track view.
     */
    class GeoTrackFieldSet(ctx: Context, views: ArrayList<android.view.View>)
        : DefaultFieldSets(ctx, views, createFields(ctx, views.size), "omDfGt") {

        companion object {
            /**
             * With two views only 16 and 14 are kept. The coordinate id needs six views.
             */
            internal fun createFields(ctx: Context, maxFields: Int): ArrayList<Int> {
                return ArrayList<Int>().apply {
                    addFieldIfRoom(this, maxFields, 16)
                    addFieldIfRoom(this, maxFields, 14)
                    addFieldIfRoom(this, maxFields, 7)
                    addFieldIfRoom(this, maxFields, 1)
                    addFieldIfRoom(this, maxFields, 4)
                    addFieldIfRoom(this, maxFields, getCoordFormat(ctx))
                }
            }
        }
    }

    /**
     * Default field set referenced in the navigation view.
     */
    class NavigationFieldSet(ctx: Context, views: ArrayList<android.view.View>)
        : DefaultFieldSets(ctx, views, createFields(ctx, views.size), "omDfNav") {

        companion object {
            /**
             * With three views the list is 32, 34, 56.
             */
            internal fun createFields(ctx: Context, maxFields: Int): ArrayList<Int> {
                return ArrayList<Int>().apply {
                    addFieldIfRoom(this, maxFields, 32)
                    addFieldIfRoom(this, maxFields, 34)
                    addFieldIfRoom(this, maxFields, 56)
                    addFieldIfRoom(this, maxFields, 1)
                    addFieldIfRoom(this, maxFields, 8)
                    addFieldIfRoom(this, maxFields, getCoordFormat(ctx))
                }
            }
        }

    }

    /**
     * Default field set referenced in the route view.
     */
    class RouteFieldSet(ctx: Context, views: ArrayList<android.view.View>)
        : DefaultFieldSets(ctx, views, createFields(ctx, views.size), "omDfRt") {

        companion object {
            /**
             * With a single view the list holds only 16.
             */
            internal fun createFields(ctx: Context, maxFields: Int): ArrayList<Int> {
                return ArrayList<Int>().apply {
                    addFieldIfRoom(this, maxFields, 16)
                    addFieldIfRoom(this, maxFields, 14)
                    addFieldIfRoom(this, maxFields, 32)
                    addFieldIfRoom(this, maxFields, 7)
                    addFieldIfRoom(this, maxFields, 1)
                    addFieldIfRoom(this, maxFields, getCoordFormat(ctx))
                }
            }
        }

    }

    /**
     * Default field set referenced in the custom view.
     */
    class CustomFieldSet(ctx: Context, views: ArrayList<android.view.View>, prefsName: String)
        : DefaultFieldSets(ctx, views, createFields(ctx, views.size), prefsName) {

        companion object {
            /**
             * Offers seventeen candidates, with the coordinate id fifth. Five views give 1, 2, 3,
             * 4 and the coordinate id, and every candidate fits only with seventeen or more views.
             * Unlike the other sets, the preference name comes from the caller.
             */
            internal fun createFields(ctx: Context, maxFields: Int): ArrayList<Int> {
                return ArrayList<Int>().apply {
                    addFieldIfRoom(this, maxFields, 1)
                    addFieldIfRoom(this, maxFields, 2)
                    addFieldIfRoom(this, maxFields, 3)
                    addFieldIfRoom(this, maxFields, 4)
                    addFieldIfRoom(this, maxFields, getCoordFormat(ctx))
                    addFieldIfRoom(this, maxFields, 19)
                    addFieldIfRoom(this, maxFields, 7)
                    addFieldIfRoom(this, maxFields, 8)
                    addFieldIfRoom(this, maxFields, 10)
                    addFieldIfRoom(this, maxFields, 52)
                    addFieldIfRoom(this, maxFields, 14)
                    addFieldIfRoom(this, maxFields, 15)
                    addFieldIfRoom(this, maxFields, 16)
                    addFieldIfRoom(this, maxFields, 18)
                    addFieldIfRoom(this, maxFields, 9)
                    addFieldIfRoom(this, maxFields, 28)
                    addFieldIfRoom(this, maxFields, 12)
                }
            }
        }
    }
}
