package R

/**
 * Counts of what a [GeoJsonReader] parsed: points, lines (and their vertices), polygons, multi-polygons and rings.
 */
class FeatureStats {
    var pointCount = 0
    var lineCount = 0
    var lineVertexCount = 0
    var polygonCount = 0
    var multiPolygonCount = 0
    var pathCount = 0
}
