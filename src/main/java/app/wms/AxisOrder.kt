package app.wms

/**
 * Order of the coordinate axes in a WMS BBOX parameter.
 */
enum class AxisOrder {
    /** x (easting/longitude) first. */
    XY,

    /** y (northing/latitude) first, e.g. EPSG:4326 with WMS 1.3.0. */
    YX
}
