package app.kml

/**
 * Gets told about every item an importer has read (e.g. to show the import progress).
 */
interface ImportCallback {

    /**
     * The kinds of imported items.
     */
    enum class ImportItemKind {
        Waypoint,
        Track,
        Tracksegment,
        Route
    }

    fun onItemImported(kind: ImportItemKind)
}
