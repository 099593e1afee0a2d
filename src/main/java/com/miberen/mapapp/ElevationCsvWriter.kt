package com.miberen.mapapp

import app.route.Route
import java.io.File

/**
 * Writes an elevation profile as CSV: one line per point with the distance from the start (m) and the elevation (m).
 */
object ElevationCsvWriter {
    fun write(route: Route, dir: File, fileName: String): File {
        dir.mkdirs()
        val out = File(dir, fileName)
        out.bufferedWriter().use { w ->
            w.write("distance_m,elevation_m\n")
            route.segments?.forEach { rp -> w.write("${rp.distance},${rp.elevation}\n") }
        }
        return out
    }
}
