/*
 * Defines the CSV columns shared by the waypoint parser and both exporters, together with each
 * column's header label. Array order fixes field positions: the parser maps the nth field to the
 * nth entry of allColumns, and the exporters write columns in array order.
 */
package app.kml

import android.content.Context
import com.miberen.mapapp.R

object CsvColumns {

    enum class Column {
        Name,
        Description,
        Latitude,
        Longitude,
        Altitude,
        Time,
        IconId,
        UTM
    }

    val allColumns = arrayOf(
        Column.Name,
        Column.Description,
        Column.Latitude,
        Column.Longitude,
        Column.Altitude,
        Column.Time,
        Column.IconId,
        Column.UTM
    )

    val trackColumns = arrayOf(
        Column.Latitude,
        Column.Longitude,
        Column.Altitude,
        Column.Time
    )

    /**
     * IconId and UTM get fixed, untranslated labels, while the others come from the context's
     * string resources.
     */
    fun columnLabel(ctx: Context, param: Column) = when(param){
        Column.Name -> ctx.getString(R.string.title)
        Column.Description -> ctx.getString(R.string.desc)
        Column.Latitude -> ctx.getString(R.string.lat)
        Column.Longitude -> ctx.getString(R.string.lon)
        Column.Altitude -> ctx.getString(R.string.altitude)
        Column.Time -> ctx.getString(R.string.time)
        Column.IconId -> "IconId"
        Column.UTM -> "UTM"
    }
}
