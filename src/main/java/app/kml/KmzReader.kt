package app.kml

import android.content.Context
import android.net.Uri
import app.util.AppLog
import app.util.FileUtils2
import org.xml.sax.SAXException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Reads KMZ-formatted content
 *
 * @param useTempFile set to true to copy the content to a temp-file first and extract the referenced assets
 */
class KmzReader(private val useTempFile : Boolean = false) : SaxTrackImporter() {

    /**
     * Find the first 'kml' file in the zip file, read it and import its content.
     *
     * @param ctx the `Context` to be used
     * @param dataCollection the [KmlDataCollection] to be filled
     * @param inStream the `InputStream` with the content
     * @param callback the optional `ImportCallback`
     * @return true if a kml file was found in the archive, false otherwise
     * @throws IOException on error
     */
    @Throws(IOException::class, SAXException::class)
    private fun readKmlFromZip(ctx: Context, dataCollection: KmlDataCollection, inStream: InputStream, callback: ImportCallback?): Boolean {
        // Closing the ZipInputStream also closes inStream.
        ZipInputStream(inStream).use { zipIn ->
            var kmlFileFound = false
            var ze: ZipEntry? = zipIn.nextEntry
            while (ze != null) {
                if (!ze.isDirectory) {
                    // Any name ending in "kml" matches; only the first match is imported and later
                    // entries are never read.
                    if (ze.name.endsWith("kml")) {
                        // The parser reads zipIn only up to the end of the current entry.
                        super.importStream(ctx, dataCollection, zipIn, callback)
                        kmlFileFound = true
                        break
                    }
                }
                ze = zipIn.nextEntry
            }
            return kmlFileFound
        }
    }

    /**
     * Store the KMZ file in a temporary "cache" dir,
     * read the contained KML file for its content, extract the referenced assets
     * into the cache dir and remove the temp file.
     *
     * @param ctx the `Context` to be used
     * @param dataCollection the [KmlDataCollection] to be filled
     * @param inStream the `InputStream` with the content
     * @param callback the optional `ImportCallback`
     * @throws IOException on error
     */
    @Throws(IOException::class, SAXException::class)
    private fun extractKmzAssets(ctx: Context, dataCollection: KmlDataCollection, inStream: InputStream, callback: ImportCallback?) {
        // A fixed name in the cache dir, so a later import overwrites it.
        val tempDest = File(ctx.cacheDir, "tmp.kmz")
        // use temp file as reader may need two runs over the content.
        FileOutputStream(tempDest).use { out ->
            inStream.copyTo(out)
        }

        // The first pass fills dataCollection.assets; the second pass below extracts only the
        // entries listed there.
        if (readKmlFromZip(ctx, dataCollection, FileInputStream(tempDest), callback)) {
            if (dataCollection.assets.isNotEmpty()) {
                ZipInputStream(FileInputStream(tempDest)).use { zipIn ->
                    var ze: ZipEntry? = zipIn.nextEntry
                    while (ze != null) {
                        if (!ze.isDirectory) {
                            if (dataCollection.assets.contains(ze.name)) {
                                AppLog.log("KMZReaderGeneric: asset found: ${ze.name}")
                                val outFile = File(ctx.cacheDir, ze.name)
                                // Rejects entry names that resolve outside the cache dir, such as
                                // ones with "../"; those entries are skipped.
                                if (outFile.canonicalPath.startsWith(ctx.cacheDir.canonicalPath + File.separator)) {
                                    FileUtils2.createDirectories(ctx.cacheDir, ze.name, createNoMedia = false)
                                    FileOutputStream(outFile).use { out ->
                                        zipIn.copyTo(out)
                                    }
                                }
                            }
                        }
                        ze = zipIn.nextEntry
                    }
                }
            }
        }
        // Runs even when no KML was found, but not when an exception is thrown above.
        tempDest.delete()
    }

    @Throws(IOException::class, SAXException::class)
    override fun importFromUri(ctx: Context, dCol: KmlDataCollection, uri: Uri, callback: ImportCallback?) {
        val stream = ctx.contentResolver.openInputStream(uri)
        importStream(ctx, dCol, stream, callback)
    }

    @Throws(IOException::class, SAXException::class)
    override fun importStream(ctx: Context, dCol: KmlDataCollection, inStream: InputStream?, callback: ImportCallback?) {
        inStream ?: throw IllegalArgumentException("inStream is null")

        if (useTempFile) {
            extractKmzAssets(ctx, dCol, inStream, callback)
        } else {
            // Without the temp file the stream is read once, so referenced assets are not
            // extracted and a missing KML goes unreported.
            readKmlFromZip(ctx, dCol, inStream, callback)
        }
    }

    /**
     * @param dCol the [KmlDataCollection] to be filled
     * @param callback the optional [ImportCallback]
     * @return return the KmlSaxHandler instance to be used for the import
     */
    override fun createHandler(dCol: KmlDataCollection, callback: ImportCallback?)
            : KmlReader.KmlSaxHandler {
        return KmlReader.KmlSaxHandler(dCol, callback)
    }
}
