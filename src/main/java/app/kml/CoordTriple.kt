package app.kml

/**
 * A coordinate read from a KML "coordinates" element: longitude, latitude and an optional altitude.
 */
class CoordTriple {
    var longitude = 0.0
    var latitude = 0.0

    /**
     * Whether an altitude was given.
     */
    var hasAltitude = false
        private set

    var altitude = 0.0
        set(value) {
            field = value
            hasAltitude = true
        }
}
