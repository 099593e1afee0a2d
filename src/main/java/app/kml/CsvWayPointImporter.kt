/*
 * Adds every waypoint that CsvWayPointParser reads from the stream to the collection; a null
 * stream adds nothing.
 */
package app.kml

import android.content.Context
import com.miberen.mapapp.model.WayPoint
import java.io.InputStream

/**
 * Import CSV-Waypoints
 */
class CsvWayPointImporter : TrackImporter() {

    override fun importStream(ctx: Context, dCol: KmlDataCollection, stream: InputStream?, callback: ImportCallback?
    ) {
        stream?.let {
            val wpList = CsvWayPointParser().parseWayPoints(it)
            for (wp in wpList) {
                dCol.add(wp)
            }
        }
    }
}
