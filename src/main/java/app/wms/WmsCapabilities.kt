package app.wms

import app.kml.ParamStore
import app.route.GeoBounds
import com.miberen.mapapp.EpsgProjections
import com.miberen.mapapp.model.BBox84

/**
 * Holding WMS Capabilities information.
 */
class WmsCapabilities {

  /**
   * WMS version.
   */
  var version: String? = null

  /**
   * The href to the GetMap href.
   */
  var mapHref: String? = null

  /**
   * The base URL.
   */
  var baseUrl: String? = null

  /**
   * WMS Service metadata.
   */
  var service: ServiceMetadata? = null

  /**
   * WMS Capabilities.
   */
  var capability: Capability? = null

  /**
   * A section is left out entirely when its part is null.
   */
  override fun toString() = buildString {
    if (service != null) {
      append("Service:\n")
      append("------------------------\n")
      append(service?.toString())
      append("\n")
      append("\n")
    }
    if (capability != null) {
      append("Capabilities:\n")
      append("------------------------\n")
      append(capability!!.toString())
      append("\n")
    }
  }

  /**
   * Holding information about the service metadata.
   */
  class ServiceMetadata() {

    /**
     * The service name.
     */
    var name: String? = null

    /**
     * The service title.
     */
    var title: String? = null

    /**
     * The service abstract.
     */
    var abstractText: String? = null

    /**
     * The online resource.
     */
    var onlineResource: String? = null

    /**
     * The fees.
     */
    var fees: String? = null

    /**
     * The email for contact.
     */
    var contactMail: String? = null

    /**
     * The access constraints.
     */
    var accessConstraints: String? = null

    /**
     * The keywords given for the service.
     */
    val keywords = ArrayList<String>()

    override fun toString() = buildString {
      append("Name:\t${name}")
      append("\n")
      append("Title:\t${title}")
      append("\n")
      append("Abstract:\t${abstractText}")
      append("\n")
      // The line break after the keywords is written even when there are none.
      if (keywords.isNotEmpty()) {
        append("Keywords:\t")
        keywords.forEach { append("$it ") }
      }
      append("\n")
      append("OnlineResource:\t${onlineResource}").append("\n")
      append("Fees:\t${fees}").append("\n")
      append("ContactMail:\t${contactMail}").append("\n")
      append("AccessContstraints:\t${accessConstraints}").append("\n")
    }
  }

  /**
   * Holding the data for the WMS Capabilities.
   */
  class Capability {

    /**
     * The root layer.
     */
    var rootLayer: Layer? = null

    /**
     * WMS GetMap GET href.
     */
    var mapGetHref: String? = null

    /**
     * WMS GetMap POST href.
     */
    var mapPostHref: String? = null

    /**
     * WMS GetMap map image mime type formats.
     */
    val mapFormats = ArrayList<String>()

    /**
     * Searches only the root and its direct children, not deeper levels. The first match wins, and
     * a layer without a name never matches.
     */
    fun findLayer(layerId: String): Layer? {
      rootLayer?.let { layer ->
        if (layer.name == layerId) {
          return layer
        }
        layer.childLayers.forEach {
          if (it.name == layerId) {
            return it
          }
        }
      }
      return null
    }

    /**
     * @property format [String]
     * @property href [String]
     * @property width [Int]
     * @property height [Int]
     *
     */
    class LegendUrl(val width: Int, val height: Int, var href: String? = null, var format: String? = null)

    /**
     * @property name [String] WMS layer style name.
     * @property title [String] WMS layer style title.
     */
    class Style(var name: String? = null, var title: String? = null) {

      /**
       * Hold a LegendUrl - attribute.
       */
      var legend: LegendUrl? = null
    }

    /**
     * WMS capabilities layer.
     */
    class Layer : ParamStore() {
      /**
       * The name for the layer: Used as parameter to get the map image.
       */
      var name: String? = null

      /**
       * The title of the layer.
       */
      var title: String? = null

      /**
       * The abstract text of the layer.
       */
      var abstractText: String? = null

      /**
       * The projection.
       */
      var projection: GeoBounds? = null

      /**
       * The EPSG:4326 geographic bounds.
       */
      var bounds: BBox84? = null

      /**
       * The parent layer - only != null if this instance is a child layer.
       */
      var parent: Layer? = null

      /**
       * WMS GetMap map image mime type formats.
       */
      val formats = HashSet<String>()

      /**
       * For formats {"image/png", "image/gif"} this gives "image/png, image/gif" in set iteration
       * order. An empty set gives "".
       */
      fun joinFormats(sep: String = ", "): String {
        val fl = formats.size
        return buildString {
          formats.forEachIndexed { idx, format ->
            append(format)
            if (idx < fl - 1) append(sep)
          }
        }
      }

      /**
       * The keyword list.
       */
      val keywords = ArrayList<String>()

      /**
       * The list of child layers.
       */
      val childLayers = ArrayList<Layer>()

      var style: Style? = null

      override fun toString() = buildString {
        title?.let { append(title) }
        // Here isNotEmpty checks the builder: with a title the result is "Roads (roads)", without
        // one just "roads".
        name?.let { name -> if (isNotEmpty()) append(" ($name)") else append(name) }
      }
    }

    /**
     * True when any format of the layer parses to a known EPSG projection.
     */
    private fun hasSupportedFormat(layer: Layer): Boolean {
      layer.formats.forEach { fmt ->
        if (EpsgProjections.isKnownProjection(WmsUtil.parseCrs(fmt))) return true
      }
      return false
    }

    /**
     * The GET href is preferred; the POST href is used only when there is none, and null when
     * neither is set.
     */
    fun getMapUrl() = mapGetHref ?: mapPostHref

    /**
     * Keeps only exact, case-sensitive matches of the known image types, in the declared order.
     */
    fun getImageFormats() = mapFormats.filter { imageMimeTypes.contains(it) }

    /**
     * A named root is always added. A named child is added when it or the root has a supported
     * format; grandchildren are never listed.
     */
    fun getSelectableLayers(): ArrayList<Layer> {
      return ArrayList<Layer>().apply {
        rootLayer?.let { layer ->
          if (!layer.name.isNullOrBlank()) add(layer)
          layer.childLayers.forEach { cl ->
            if (!cl.name.isNullOrBlank() && (hasSupportedFormat(cl) || hasSupportedFormat(layer))) {
              add(cl)
            }
          }
        }
      }
    }

    /**
     * Returns null both when no layer is selectable and when no format is a known projection,
     * never an empty set.
     */
    fun getSupportedFormats(): Set<String>? {
      val result = HashSet<String>()
      val layers = getSelectableLayers()
      if (layers.isEmpty()) {
        return null
      }
      layers.forEach { layer ->
        layer.formats.forEach { fmt ->
          if (EpsgProjections.isKnownProjection(WmsUtil.parseCrs(fmt))) {
            result.add(fmt)
          }
        }
      }
      return if (result.size > 0) {
        result
      } else {
        null
      }
    }

    override fun toString() = buildString {
      if (mapFormats.isNotEmpty()) {
        append("MapFormats:\t")
        mapFormats.forEach { append("$it  ") }
      }
      append("\n")
      append("getMapGetHref:\t ${mapGetHref}\n")
      append("getMapPostHref:\t ${mapPostHref}\n\n")
      append("Layer:\n${rootLayer}")
    }
  }

  companion object {
    /**
     * Matched exactly, so upper-case types are not accepted.
     */
    val imageMimeTypes = listOf("image/png", "image/jpeg", "image/jpg")
  }

}
