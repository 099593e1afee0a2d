/*
 * Mutable description of a route or folder entry, stored under the id and name kept by NamedItem;
 * every field starts blank, zero or false and is filled in by its caller.
 */
package app.route

import com.miberen.mapapp.model.NamedItem

class RouteInfo(id: Long, name: String?) : NamedItem(id, name, false) {

    var startLabel: String? = null
    var endLabel: String? = null
    var label: String? = null
    var notes: String? = null
    var sequence: Int = 0
    var distance: Double = 0.0
    var duration: Int = 0
    var startTime: Long = 0
    var endTime: Long = 0
    var roundTrip: Boolean = false
    var navigable: Boolean = false
    var reversed: Boolean = false
    var turnCount: Int = 0
    var closed: Boolean = false
    var stops: Int = 0
    var segmentType: SegmentType = SegmentType.StartSegment
    var parentId: Long = -1L
    var isFolder: Boolean = false
    private var mode: RouteMode = RouteMode.Legacy

    /**
     * A route made this way gets id -1.
     */
    constructor(name: String? = null) : this(-1L, name)

    /**
     * Each mode carries an int code; new routes start as Legacy.
     */
    enum class RouteMode(private val code: Int) {
        Legacy(0),

        Navigable(1);

        companion object
    }
}
