/*
 * Writes the track points of the given tracks to a semicolon-separated file. The file has a
 * localized header row, then one row of latitude, longitude, altitude and time per point. Points
 * from all tracks are gathered into one list first, so the output has no marker between tracks.
 */
package app.kml

import android.content.Context
import app.route.TrackPoint
import app.util.DateParser
import app.util.GeoUtils
import app.util.TrackCalculator
import com.miberen.mapapp.model.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class TrackPointCsvExporter : BaseFileExporter() {

    private val lineSeparator = System.getProperty("line.separator") ?: "\n"

    private val separator = ";"
    private val columns = CsvColumns.trackColumns

    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        val trackPoints = mutableListOf<TrackPoint>()
        // Every item must be a Track or the cast throws; a track that yields null adds no points.
        items.forEach { item ->
            TrackCalculator.collectTrackPoints(item as Track)?.also { trackPoints.addAll(it) }
        }
        BufferedWriter(FileWriter(outFile)).use {
            columns.forEachIndexed { index, col ->
                it.write(CsvColumns.columnLabel(ctx, col))
                // A separator follows every column but the last, which ends the row, so the header
                // is four labels joined by three semicolons.
                it.write(if (index < columns.size - 1) separator else lineSeparator)
            }

            trackPoints.forEach { trackPoint ->
                columns.forEachIndexed { index, col ->
                    when(col){
                        CsvColumns.Column.Latitude -> it.write(GeoUtils.formatPrecise(trackPoint.latitude))
                        CsvColumns.Column.Longitude -> it.write(GeoUtils.formatPrecise(trackPoint.longitude))
                        CsvColumns.Column.Altitude -> it.write(GeoUtils.formatCoordinateAlt(trackPoint.altitude.toDouble()))
                        CsvColumns.Column.Time -> it.write(DateParser.formatDateTime(trackPoint.time))
                        else -> {}
                    }
                    it.write(if (index < columns.size - 1) separator else lineSeparator)
                }
            }
        }

        return outFile
    }

}
