package app.util

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.location.Location
import app.route.FloatPoint
import com.miberen.mapapp.model.AGeoPoint
import java.io.ByteArrayInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Checks isOpen first, so repeated calls do nothing once the database is already closed.
 */
fun SQLiteDatabase.closeIfOpen() {
    if (isOpen) {
        close()
    }
}

/**
 * lineTo() counterpart to the moveTo overload
 */
fun Path.lineTo(p: FloatPoint) {
    lineTo(p.x, p.y)
}

/**
 * moveTo() overload taking a point
 */
fun Path.moveTo(p: FloatPoint) {
    moveTo(p.x, p.y)
}

/**
 * Utility extension to conveniently build an [AGeoPoint] instance.
 */
val Location.toGeoPoint: AGeoPoint
    get() = AGeoPoint(latitude, longitude)

/**
 * A zip entry writer helper to keep this convoluted api calls to one place.
 *
 * @receiver The [ZipOutputStream] to add a new entry in.
 * @param txt The string to write to the zip file.
 * @param entryName The entry name to use.
 */
fun ZipOutputStream.writeZipEntry(entryName: String, txt: String) {
    // Text is written as UTF-8. use closes only the byte input, not this zip stream, which stays
    // open for further entries.
    val entry = ZipEntry(entryName)
    putNextEntry(entry)
    ByteArrayInputStream(txt.toByteArray(Charsets.UTF_8)).use { bis ->
        bis.copyTo(this)
    }

    // Each entry must be closed before the next putNextEntry call.
    closeEntry()
}
