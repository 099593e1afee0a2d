package app.kml

/**
 * Writes tracks to a KMZ file (the KML of [KmlExporter2], zipped).
 */
class KmzExporter : KmzExporter3(KmlExporter2())
