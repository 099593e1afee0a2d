package rendertheme

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileInputStream

/**
 * Checks that a file is a Mapsforge render theme: an XML document whose root element is `rendertheme`
 * with a `version` attribute. Throws an [IllegalArgumentException] otherwise.
 */
class XmlThemeValidator(file: File) {

    init {
        FileInputStream(file).use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            var event = parser.eventType
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next()
            }
            require(event == XmlPullParser.START_TAG && parser.name == "rendertheme") {
                "Not a render theme: ${file.name}"
            }
            requireNotNull(parser.getAttributeValue(null, "version")) {
                "Render theme without version: ${file.name}"
            }
        }
    }
}
