package model

import com.miberen.mapapp.model.BBox84
import org.mapsforge.map.reader.MapFile
import java.io.File

/**
 * The area of a map file and the point to show first (its header's start position, else the area's centre).
 */
class BoundsCenterInitInfo(val bounds: BBox84, val centerLat: Double, val centerLon: Double) {

    companion object {
        /** Reads a Mapsforge map file's header; null if the file is no Mapsforge map. */
        fun fromFile(file: File): BoundsCenterInitInfo? = try {
            val map = MapFile(file)
            try {
                val info = map.mapFileInfo
                val b = info.boundingBox
                val center = info.startPosition ?: b.centerPoint
                BoundsCenterInitInfo(BBox84(b.maxLatitude, b.maxLongitude, b.minLatitude, b.minLongitude), center.latitude, center.longitude)
            } finally {
                map.close()
            }
        } catch (e: Exception) {
            null
        }
    }
}
