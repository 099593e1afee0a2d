/*
 * Reads semicolon-separated lines into WayPoints, with one candidate per line. Each field is
 * matched by position to CsvColumns.allColumns and fed into a WayPointBuilder. A line is kept only
 * if it ends up with a name and both coordinates set. An exception anywhere in a line is logged,
 * and only that line is lost.
 */
package app.kml

import app.util.AppLog
import app.util.DateParser
import com.miberen.mapapp.model.WayPoint
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParseException

class CsvWayPointParser {

    private val separator = ";"
    private val columns = CsvColumns.allColumns

    fun parseWayPoints(inStream: InputStream): ArrayList<WayPoint> {
        val wpList = arrayListOf<WayPoint>()

        // The whole input is read into memory before any line is parsed.
        BufferedReader(InputStreamReader(inStream)).use { r ->
            val lines = r.readLines()
            for (line in lines) {
                // A fresh builder per line keeps values from one line out of the next.
                val wpBuilder = WayPointBuilder()
                try {
                    // Fields are split on every separator, and fields beyond the eighth column are
                    // ignored.
                    val entries = line.split(separator)

                    loopEntries@ for (index in entries.indices) {
                        if(index < columns.size){
                            val entry = entries[index]
                            when(columns[index]){
                                CsvColumns.Column.Name -> wpBuilder.setName(entry.trim())
                                CsvColumns.Column.Description -> wpBuilder.setDescription(entry.trim())
                                CsvColumns.Column.Latitude -> try {
                                    wpBuilder.setLatitude(entry.toDouble())
                                } catch (ne: NumberFormatException) {
                                    // Breaking keeps the values read so far, but later fields of
                                    // the line are not read.
                                    break@loopEntries
                                }
                                CsvColumns.Column.Longitude -> try {
                                    wpBuilder.setLongitude(entry.toDouble())
                                } catch (ne: NumberFormatException) {
                                    break@loopEntries
                                }
                                CsvColumns.Column.Altitude -> try {
                                    wpBuilder.setAltitude(entry.toFloat())
                                } catch (ne: NumberFormatException) {
                                    // An unparsable altitude is skipped, and the rest of the line
                                    // is still read.
                                    continue@loopEntries
                                }
                                CsvColumns.Column.Time -> try {
                                    wpBuilder.setTime(DateParser.parseDate(entry).time)
                                } catch (pe: ParseException) {
                                    // An unparsable time falls back to the moment of import
                                    // instead of dropping the line.
                                    wpBuilder.setTime(System.currentTimeMillis())
                                }
                                CsvColumns.Column.IconId -> try {
                                    wpBuilder.setIconId(entry.toInt())
                                } catch (ne: NumberFormatException) {
                                    // Name and coordinates are set by this point, so a bad icon id
                                    // only stops the line; the line is still kept with icon 0.
                                    break@loopEntries
                                }
                                else -> {} // ignore
                            }
                        }
                    }

                    // Example: "Hut;;47.1;11.4" gives a valid waypoint with an empty description,
                    // no altitude, time 0 and icon 0, because the Time and IconId fields are
                    // absent.
                    if(wpBuilder.isValid()){
                        wpList.add(wpBuilder.build())
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                }

            }
        }

        return wpList
    }

    /**
     * Collects the field values of one line. NaN coordinates and a null name mark values not yet
     * read, and hasAltitude tells an absent altitude from a parsed zero.
     */
    private class WayPointBuilder {
        private var name: String? = null
        private var description: String? = null
        private var latitude = Double.NaN
        private var longitude = Double.NaN
        private var hasAltitude = false
        private var altitude = 0f
        private var time = 0L
        private var iconId = 0

        fun isValid(): Boolean {
            // An empty name still counts, because trimming yields an empty string rather than
            // null.
            return this.name != null &&
                    !this.latitude.isNaN() &&
                    !this.longitude.isNaN()
        }

        fun setAltitude(altitude: Float) {
            this.hasAltitude = true
            this.altitude = altitude
        }

        fun setDescription(description: String) {
            this.description = description
        }

        fun setIconId(iconId: Int) {
            this.iconId = iconId
        }

        fun setLatitude(latitude: Double) {
            this.latitude = latitude
        }

        fun setLongitude(longitude: Double) {
            this.longitude = longitude
        }

        fun setName(name: String) {
            this.name = name
        }

        fun setTime(time: Long) {
            this.time = time
        }

        /**
         * Altitude is applied only when it was parsed, while the icon id is always set, to 0 if
         * absent.
         */
        fun build(): WayPoint{
            return WayPoint(name ?: "", latitude, longitude, time).apply {
                this@WayPointBuilder.description?.let { this@apply.setDescription(it) }
                if(hasAltitude){
                    altitude = this@WayPointBuilder.altitude
                }
                setType(iconId)
            }
        }
    }
}
