/*
 * Maps each overlay geometry kind to a fixed integer and to a localized label for user dialogs,
 * resolved through a Context.
 */
package app.geo.features

import android.content.Context
import app.resources.AppResources
import app.resources.LibResources

/**
 * Enum to describe a GeoJSON objects type in user dialogs.
 */
enum class GdObjectType(val value: Int) {
    Point(0), Path(1), Polygon(2), MultiPolygon(3);

    companion object lookup {
        /**
         * first throws NoSuchElementException when no constant has the given value, e.g.
         * fromValue(4).
         */
        fun fromValue(value: Int) = values().first { it.value == value }
        fun getLabel(ctx: Context, type: GdObjectType) = when (type) {
            Point -> ctx.getString(LibResources.StringRes.point)
            Path -> ctx.getString(LibResources.StringRes.path)
            Polygon -> ctx.getString(LibResources.StringRes.polygon)
            MultiPolygon -> ctx.getString(AppResources.StringRes.multipolygon)
        }
    }
}
