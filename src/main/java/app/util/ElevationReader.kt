package app.util

import com.miberen.mapapp.model.AGeoPoint
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.floor

/**
 * Helper to read elevation data from HGT-files. **Note** Don't forget to call [close]
 * once all interpolations have been done.
 *
 */
class ElevationReader {

    private var currentFileName: String? = null
    private var currentFile: RandomAccessFile? = null

    /**
     * Get the fractional part of a lon value, scaled to 1200 samples per degree.
     *
     * @param lon "+" if ele position is east, "-" if west
     */
    private fun lonFractionMinutes(lon: Double) = (lon - Math.floor(lon)) * 1200

    /**
     * Get the fractional part of a lat value, scaled to 1200 samples per degree.
     *
     * @param lat "+" if ele position is north, "-" if south
     */
    private fun latFractionMinutes(lat: Double) = (lat - Math.floor(lat)) * 1200

    /**
     * Open a HGT file, e.g. N49E008.hgt.
     *
     * @param tileName the name of the tile.
     * @return a `RandomAccessFile` for the given `tileName`
     */
    private fun openHgtFile(tileName: String, hgtDir: File): RandomAccessFile {
        // Only one tile stays open. Repeated lookups in the same tile reuse it, and a new tile
        // closes the previous one first.
        if (currentFileName == tileName)
            return currentFile!!

        if (currentFile != null) {
            currentFile!!.close()
            currentFile = null
            currentFileName = null
        }

        val f = File(hgtDir, tileName)
        if (!f.exists())
            // A missing tile is reported as an IOException. It is not reported as a zero or
            // default elevation.
            throw IOException("File ${f.absolutePath} does not exist!")

        currentFileName = tileName
        currentFile = RandomAccessFile(f, "r")
        return currentFile!!
    }

    /**
     * Get elevation data from pixel coordinates.
     *
     * @param raf access to the HGT file
     * @param x x, position in pixels
     * @param y y, position in pixels
     * @return 16bit int containing the elevation value
     */
    private fun readElevationSample(raf: RandomAccessFile, x: Int, y: Int): Int {
        // Each row holds 1201 samples of 2 bytes, which gives 2402 bytes per row. Row y = 1200
        // comes first in the file. For example, x=0, y=1200 gives offset 0, and x=0, y=0 gives
        // offset 2882400.
        raf.seek((2 * x + 2402 * (1200 - y)).toLong())
        // RandomAccessFile.readShort reads big-endian signed 16 bits.
        return raf.readShort().toInt()
    }

    /**
     * Close the internal `RandomAccessFile`.
     */
    fun close() {
        currentFile?.run {
            try {
                this.close()
            } catch (e: IOException) {
                AppLog.logErrorTagged(e)
            }
            // Clearing both fields makes the next lookup reopen its tile, even if it is the same
            // tile.
            currentFile = null
            currentFileName = null
        }
    }

    /**
     * Take the given coordinates and build the tile-name.
     *
     * @param latitude the latitude
     * @param longitude the longitude
     * @param extension the extension to be appended or null
     * @return the tile-name as in e.g. "N49E008.hgt"
     */
    fun buildTileName(latitude: Double, longitude: Double, extension: String?): String {
        // Uses floor and not truncation, so negative coordinates name the tile that contains them.
        // For example, latitude -33.2 floors to -34, giving "S34".
        val n = abs(floor(latitude).toInt())
        val e = abs(floor(longitude).toInt())

        val formatter = NumberFormat.getInstance()
        val sb = StringBuilder()
        if (latitude > 0.0)
            sb.append("N")
        else
            sb.append("S")
        // Padding is 2 digits for latitude and 3 for longitude. For example, 49.3 and 8.6 give
        // "N49E008".
        formatter.minimumIntegerDigits = 2
        sb.append(formatter.format(n.toLong()))
        if (longitude > 0.0)
            sb.append("E")
        else
            sb.append("W")
        formatter.minimumIntegerDigits = 3
        sb.append(formatter.format(e.toLong()))
        if (extension != null)
            sb.append(extension)
        return sb.toString()
    }

    /**
     * Interpolate by using the nearest 4 pixel coordinates.
     *
     * @param lat latitude
     * @param lon longitude
     * @return double containing interpolated elevation
     */
    fun interpolateElevation(hgtDir: File, lat: Double, lon: Double): Double {
        val tileName = buildTileName(lat, lon, ".hgt")
        val file = openHgtFile(tileName, hgtDir)
        val lonNum = lonFractionMinutes(lat)
        val latNum = latFractionMinutes(lon)
        val latInt = floor(latNum).toInt()
        val lonInt = floor(lonNum).toInt()
        val v1 = readElevationSample(file, latInt, lonInt).toDouble()
        val v2 = readElevationSample(file, latInt + 1, lonInt).toDouble()
        val v3 = readElevationSample(file, latInt, lonInt + 1).toDouble()
        val v4 = readElevationSample(file, latInt + 1, lonInt + 1).toDouble()
        // This is a bilinear blend of the four surrounding samples. Each pair of weights sums to
        // 1, so a point exactly on a sample returns that sample.
        return (v1 * (latInt + 1 - latNum) + v2 * (1 - (latInt + 1 - latNum))) * (lonInt + 1 - lonNum) +
                ((latInt + 1 - latNum) * v3 + v4 * (1 - (latInt + 1 - latNum))) * (1 - (lonInt + 1 - lonNum))
    }

    /**
     * Get the elevation for the location.
     *
     * @param location the location
     * @return a double with the elevation.
     */
    fun elevationAt(hgtDir: File, location: AGeoPoint): Double {
        return interpolateElevation(hgtDir, location.latitude, location.longitude)
    }

    companion object

}
