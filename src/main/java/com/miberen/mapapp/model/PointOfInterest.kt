package com.miberen.mapapp.model

/**
 * @param itemId unique ID
 * @param name label/name
 * @param description description
 * @param note optional user note
 */
open class PointOfInterest(itemId: Long, name: String, description: String?, note: String?, val distance: Double, priority: Int, val minZoom: Int, val maxZoom: Int, val time: Long) : NamedItem(itemId, name, false) {
    /**
     * Null becomes an empty string and surrounding whitespace is trimmed; note below works the
     * same.
     */
    var description: String = description?.trim() ?: ""
    var note: String = note?.trim() ?: ""
    var priority: Long = priority.toLong()
    var locked = false
    var editable = false
    var modified = false
    var pinned = false
    var selected = false
    var folder = false
    /**
     * Java callers reach this setter as setVisibleFlag, not setVisible.
     */
    @set:JvmName("setVisibleFlag")
    var visible = false

    /**
     * -1 marks the id, distance, priority and both zoom values as unset; time starts at 0.
     */
    constructor(name: String, description: String?, note: String?) : this(-1L, name, description, note, -1.0, -1, -1, -1, 0L)

    override fun toString(): String {
        return getName()
    }

    class TrackSegmentRange(private val key: Long, private val name: String, private val stamp: Long) {
        /**
         * start and end stay 0 until assigned.
         */
        var start: Long = 0
        var end: Long = 0
    }

    /*
     * A track's info under its plain names (TrackDatabase.queryTrackInfos fills the fields above): the activity is
     * stored in [description], the description in [note], the duration (ms) in [priority], the segment count in
     * [maxZoom]; the flags say what the points hold (ImportResult sets them for an import, a recorded track has all).
     */
    val activity: String get() = description
    val duration: Long get() = priority
    val segmentCount: Int get() = maxZoom
    /**
     * The point count is carried in minZoom, which the note above leaves out.
     */
    val pointCount: Int get() = minZoom
    val isImported: Boolean get() = selected
    val hasTimestamps: Boolean get() = visible
    val hasElevationValues: Boolean get() = editable
    val hasSpeedValues: Boolean get() = modified
    val hasAccelerationValues: Boolean get() = locked

    companion object
}
