/*
 * Writes waypoints to a semicolon-separated file with a localized header and one row per waypoint
 * across all eight CsvColumns, including a UTM rendering of the position. Free-text fields go
 * through csvField, while numbers and times are written through the shared formatters.
 */
package app.kml

import android.content.Context
import app.util.Coordinate2
import app.util.DateParser
import app.util.GeoUtils
import app.util.UtmConverter
import com.miberen.mapapp.model.WayPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class WayPointCsvExporter : BaseFileExporter() {

    private val lineSeparator = System.getProperty("line.separator") ?: "\n"

    private val separator = ";"
    private val columns = CsvColumns.allColumns

    /**
     * The converter and its output buffer are reused for every row, so each UTM value is written
     * before the next conversion overwrites the buffer.
     */
    private val utmConverter = UtmConverter()
    private val utmBuffer = Coordinate2()

    /**
     * Quotes a value that contains the separator or a line break and doubles its inner quotes:
     * a;"b" becomes "a;""b""". A value that contains quotes but no separator or line break is
     * written unchanged.
     */
    private fun csvField(value: String): String =
        if (value.contains(separator) || value.contains('\n') || value.contains('\r'))
            "\"" + value.replace("\"", "\"\"") + "\""
        else value

    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        BufferedWriter(FileWriter(outFile)).use {
            columns.forEachIndexed { index, col ->
                it.write(CsvColumns.columnLabel(ctx, col))
                it.write(if (index < columns.size - 1) separator else lineSeparator)
            }

            // The cast is unchecked, so a non-WayPoint item fails with a ClassCastException only
            // when the loop reaches it, after earlier rows are already written.
            val waypoints = items as List<WayPoint>
            waypoints.forEach { wp ->
                columns.forEachIndexed { index, col ->
                    when (col) {
                        CsvColumns.Column.Name -> it.write(csvField(wp.getName()))
                        CsvColumns.Column.Description -> it.write(csvField(wp.getDescription() ?: ""))
                        CsvColumns.Column.Latitude -> it.write(GeoUtils.formatPrecise(wp.latitude))
                        CsvColumns.Column.Longitude -> it.write(GeoUtils.formatPrecise(wp.longitude))
                        CsvColumns.Column.UTM -> {
                            utmConverter.toUtm(wp.getGeoPoint().latitude, wp.getGeoPoint().longitude, utmBuffer)
                            it.write(utmBuffer.toString())
                        }
                        CsvColumns.Column.Altitude -> it.write(GeoUtils.formatCoordinateAlt(wp.altitude.toDouble()))
                        CsvColumns.Column.Time -> it.write(DateParser.formatDateTime(wp.time))
                        CsvColumns.Column.IconId -> it.write(wp.getType().toString())
                    }
                    it.write(if (index < columns.size - 1) separator else lineSeparator)
                }
            }
        }

        return outFile
    }
}
