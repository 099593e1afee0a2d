/*
 * Parses an XML track stream with SAX and leaves the element handling to the handler a subclass
 * returns from createHandler.
 */
package app.kml

import android.content.Context
import app.util.AppLog
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

/**
 * Base class for SAX parser track importers.
 */
abstract class SaxTrackImporter : TrackImporter() {

    /**
     * Called once per importStream call, so each parse gets its own handler and state.
     */
    abstract fun createHandler(
        collection: KmlDataCollection,
        callback: ImportCallback?
    ): DefaultHandler

    @Throws(IOException::class, SAXException::class)
    override fun importStream(
        ctx: Context,
        collection: KmlDataCollection,
        stream: InputStream?,
        callback: ImportCallback?
    ) {
        try {
            val factory = SAXParserFactory.newInstance()
            // track files need no external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val parser = factory.newSAXParser()
            // IOException and SAXException from parsing go to the caller. A parser configuration
            // failure is only logged, and the import returns with nothing read.
            parser.parse(stream, createHandler(collection, callback))
        } catch (e: ParserConfigurationException) {
            AppLog.logErrorTagged(e)
        }
    }
}
