package app.wms

/**
 * The WMS protocol versions a [WmsTileSource] can speak.
 */
enum class TileSourceType(val versionString: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0")
}
