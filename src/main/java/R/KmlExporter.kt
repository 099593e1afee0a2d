/*
 * Writes a FeatureCollection to a KML file using a DOM document. Every supported object becomes a
 * Placemark under a single kml/Document root with a name and one geometry. Lines, polygons and
 * points each get their own builder, and all of them share formatCoordinates for the coordinate
 * text. The finished tree is then serialized to the given file.
 */
package R

import android.content.Context
import app.geo.features.FeatureCollection
import app.geo.features.PointOverlay
import app.geo.features.PolygonObject
import app.geo.features.PolylineOverlay
import app.route.GeoPoint
import app.util.GeoUtils
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class KmlExporter : Exporter {

    /**
     * Builds Placemark > name + LineString > coordinates. The Placemark is attached to the parent
     * first and its children are added afterwards.
     */
    private fun appendLinePlacemark(
        doc: Document,
        parent: Element,
        item: PolylineOverlay,
    ) {
        doc.createElement("Placemark").also {
            parent.appendChild(it)
            doc.createElement("name").apply {
                appendChild(doc.createTextNode(item.title))
                it.appendChild(this)
            }
            doc.createElement("LineString").also { lineString ->
                it.appendChild(lineString)
                doc.createElement("coordinates").apply {
                    appendChild(doc.createTextNode(item.points.formatCoordinates()))
                    lineString.appendChild(this)
                }
            }
        }
    }

    private fun appendPointPlacemark(
        doc: Document,
        parent: Element,
        item: PointOverlay,
    ) {
        doc.createElement("Placemark").also {
            parent.appendChild(it)
            doc.createElement("name").apply {
                appendChild(doc.createTextNode(item.title))
                it.appendChild(this)
            }
            doc.createElement("Point").also { point ->
                it.appendChild(point)
                doc.createElement("coordinates").apply {
                    // The single center is wrapped in a list so it goes through the same
                    // formatter, and it gets the same trailing space.
                    appendChild(doc.createTextNode(listOf(item.center).formatCoordinates()))
                    point.appendChild(this)
                }
            }
        }
    }

    private fun appendPolygonPlacemark(
        doc: Document,
        parent: Element,
        item: PolygonObject,
    ) {
        doc.createElement("Placemark").also {
            parent.appendChild(it)
            doc.createElement("name").apply {
                appendChild(doc.createTextNode(item.title))
                it.appendChild(this)
            }
            doc.createElement("Polygon").also { polygon ->
                it.appendChild(polygon)
                // Tessellate is always set to 1.
                doc.createElement("tessellate").apply {
                    appendChild(doc.createTextNode("1"))
                    polygon.appendChild(this)
                }
                // Only an outer boundary is written. The ring's points are emitted exactly as
                // stored, with no closing point added here.
                doc.createElement("outerBoundaryIs").also { outerBoundaryIs ->
                    polygon.appendChild(outerBoundaryIs)
                    doc.createElement("LinearRing").also { linearRing ->
                        outerBoundaryIs.appendChild(linearRing)
                        doc.createElement("coordinates").apply {
                            appendChild(doc.createTextNode(item.points.formatCoordinates()))
                            linearRing.appendChild(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each point becomes longitude, latitude and altitude joined by commas, then a space. Two
     * points give "lon1,lat1,alt1 lon2,lat2,alt2 " with a trailing space. An empty list gives an
     * empty string. Longitude comes first, as KML orders coordinates. Altitude goes through the
     * coarse formatter, while latitude and longitude use the precise one.
     */
    private fun List<GeoPoint>.formatCoordinates(): String {
        val sb = StringBuilder()
        forEach {
            sb.append(
                GeoUtils.formatPrecise(
                    it.longitude
                )
            ).append(",")
                .append(
                    GeoUtils.formatPrecise(
                        it.latitude
                    )
                )
                .append(",")
                .append(
                    GeoUtils.formatCoarse(
                        it.altitude.toDouble()
                    )
                )
                .append(" ")
        }
        return sb.toString()
    }

    override fun write(ctx: Context, outFile: File, item: FeatureCollection): File {
        val objects = item.allObjects

        val dbFactory = DocumentBuilderFactory.newInstance()
        val dBuilder = dbFactory.newDocumentBuilder()
        val doc = dBuilder.newDocument()
        // root element
        val rootElement = doc.createElement("kml")
        doc.appendChild(rootElement)
        val docElem = doc.createElement("Document")
        rootElement.appendChild(docElem)

        // The order of the checks decides which builder an object gets if it matches more than one
        // type. Objects of any other type are skipped without output.
        objects.forEach { obj ->
            if (obj is PolylineOverlay) {
                appendLinePlacemark(doc, docElem, obj)
            } else if (obj is PolygonObject) {
                appendPolygonPlacemark(doc, docElem, obj)
            } else if (obj is PointOverlay) {
                appendPointPlacemark(doc, docElem, obj)
            }
        }

        // write the content into xml file
        val transformerFactory = TransformerFactory.newInstance()
        val transformer = transformerFactory.newTransformer()
        // The encoding name is written into the XML declaration as given.
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf8")
        val domSource = DOMSource(doc)
        val streamResult = StreamResult(outFile)
        // Serializes straight to outFile, replacing any existing content. Failures surface as
        // transformer exceptions.
        transformer.transform(domSource, streamResult)
        return outFile
    }
}
