package app.map.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.util.GeoDistance
import app.util.LastKnownLocator
import app.util.Measure
import app.util.TextUtils2
import app.util.UnitFormatter
import app.db.WayPointRepository
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.R
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.OutlinedTextPainter
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.LabelRenderer
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.VerticalAlign
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows a bunch of waypoints.
 *
 */
class WayPointOverlay(ctx: Context, labelTextSize: Float) : MapLayer() {

    private val appContext = ctx.applicationContext

    private val iconRenderer = WaypointIconFactory(ctx)

    private val measure = Measure()

    /**
     * Config to show labels in marker bubbles.
     */
    class LabelConfig {

        var alt: Boolean = true
        var coords: Boolean = false
        var bearing: Boolean = false
        var distance: Boolean = false

        // Equal when all four flags match. hashCode uses the same four flags to stay consistent
        // with this.
        override fun equals(other: Any?): Boolean {
            if (other != null && other is LabelConfig) {
                return this.alt == other.alt && this.coords == other.coords && this.bearing == other.bearing && this.distance == other.distance
            }

            return false
        }

        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String {
            return "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
        }
    }

    /**
     * Defines the label styles to be rendered.
     */
    enum class LabelStyle {
        /**
         * Label(s) are rendered in a bubble along with the focused waypoint.
         */
        Bubble,

        /**
         * The focused waypoint is drawn highlighted on top of the other waypoints.
         */
        Focused;
    }

    /**
     * Helper class to determine where draw a bubble with the waypoint info.
     */
    private class BubbleOffset {
        var x = 0f
        var y = 0f
        var anchor = VerticalAlign.BOTTOM
    }

    private val markerSize = ctx.resources.getDimension(R.dimen.markerSize)

    private val waypoints = ArrayList<WayPoint>()

    private val entries = CopyOnWriteArrayList<WayPointEntry>()
    private val labelMaxWidth = ctx.resources.getDimensionPixelSize(R.dimen.labelMaxWidth)

    private var avoidCollisions = true

    private var mapView: TiledMapView? = null

    /**
     * Specifies the [WayPoint] which has / should receive(d) the focus.
     */
    var focusedWayPoint: WayPoint? = null
        private set

    private var focusedEntry: WayPointEntry? = null

    /**
     * The icons are scaled by this factor before drawing them.
     */
    var iconScale = 1f

    private var pressedOnEntry = false

    /**
     * If `true` touch events are not handled by this overlay.
     */
    var touchBlocked = false

    private val scratchPoint = app.route.FloatPoint()
    private val viewBox = BBox84()
    private var hiddenIds = CopyOnWriteArrayList<Long>()
    private val drawnEntries = HashSet<WayPointEntry>()

    private val bubbleOffset = BubbleOffset()

    var style = LabelStyle.Bubble

    /**
     * Paint to draw the line of the label and icon.
     */
    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE

        color = ContextCompat.getColor(ctx, R.color.lineColor)
        strokeWidth = ctx.resources.getDimension(R.dimen.lineStrokeWidth)
    }

    /**
     * Subtracted from the label text size for the outlined labels.
     */
    private val bubbleMargin: Float = ctx.resources.getDimension(DimenRes.bubbleMargin)

    /**
     * The instance to draw labels in a bubble.
     */
    private val bubble: TextLabel2 by lazy {
        TextLabel2(
            appContext, null, labelTextSize,
            ContextCompat.getColor(ctx, R.color.textColor),
            ContextCompat.getColor(ctx, R.color.bubbleColor),
            Layout.Alignment.ALIGN_CENTER,
            HorizontalAlign.CENTER, VerticalAlign.BOTTOM
        ).apply {
            backgroundStyle = LabelRenderer.BubbleShape.RectWithArrow
            setBorderPaint(linePaint)
            arrowOffset = markerSize
            cornerRadius = markerSize
            setArrowHalfWidthValue(markerSize / 2f)
            setBoundsEnabled(true)
        }
    }

    /**
     * Outlined text painter for the waypoint labels.
     */
    private val textLabel = OutlinedTextPainter(ctx).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setOutlineColor(Color.parseColor("#cceeeeee"))
        setTextSize(labelTextSize - bubbleMargin)
        setScriptId(42)
    }

    private val geoCalculator: GeoDistance by lazy {
        GeoDistance()
    }

    /**
     * If `false` no labels are drawn next to the (not focused) waypoints.
     */
    var showLabels = true

    private val hitRect = RectF()

    /**
     * The LabelConfig determining what kinds of information to show in the bubble.
     */
    var labelConfig = LabelConfig()
        set(value) {
            // Relies on LabelConfig.equals, so assigning an equal config does not rebuild the
            // bubble text.
            if (field != value) {

                field = value

                focusedWayPoint?.also {
                    bubble.setText4(buildLabelText(it))
                    focusedEntry = findEntry(it)
                }

            }
        }

    private val unitConverter: LocationFormatter by lazy { createUnitFormatter() }

    private val minHitWidth = ctx.resources.getDimension(R.dimen.minHitWidth)

    private var restoreInProgress = false

    init {
        zIndex = 300
    }

    /**
     * Checks if the provided [waypoint] is visible.
     *
     * @param waypoint The [WayPoint] to check for.
     * @return true if visible, false if not.
     */
    fun isVisible(waypoint: WayPoint?): Boolean {
        return if (waypoint == null) {
            false
        } else this.waypoints.contains(waypoint) && this.hiddenIds.contains(waypoint.id) == false
    }

    /**
     * Add a waypoint to the overlay.
     *
     * @param waypoint The waypoint to be added [WayPoint].
     */
    @Synchronized
    fun addWayPoint(waypoint: WayPoint) {
        addWayPoints(listOf(waypoint))
    }

    fun getWayPointCount() = waypoints.size

    /**
     * @return the list of way points.
     */
    fun getWayPoints(): List<WayPoint> {
        // A read-only view that reflects later changes to the list, not a copy.
        return Collections.unmodifiableList(waypoints)
    }

    /**
     * Add a list of waypoints. Waypoints at the same position as an already added one are skipped.
     *
     * @param waypointsToAdd The list of [WayPoint] objects to be added.
     */
    @Synchronized
    fun addWayPoints(waypointsToAdd: List<WayPoint>) {
        var found = false
        // Each candidate is compared against the list as it grows. A second point at the same
        // position within the same call is therefore skipped too.
        for (wp in waypointsToAdd) {
            for (wp2 in waypoints) {
                if (wp2.isSamePosition(wp)) {
                    found = true
                    break
                }
            }
            if (!found) {
                waypoints.add(wp)
                // iconByCode must return an icon for every type added here, or this throws.
                entries.add(WayPointEntry(wp, iconRenderer.iconByCode(wp.getType())!!))
            }
            // Reset for the next candidate, because the flag is shared across iterations.
            found = false
        }
    }

    /**
     * Clear the focus by remove it.
     */
    fun clearFocus() {
        if (focusedWayPoint != null) {
            setFocusedWayPoint(null)
        }
    }

    /**
     * @return true if this overlay holds a waypoint that is not marked (not read only); false otherwise.
     */
    fun hasUnmarkedWayPoint(): Boolean {
        for (wp in waypoints) {
            if (wp.isReadOnly() == false) {
                return true
            }
        }
        return false
    }

    /**
     * @return Returns 'true' if this overlay holds a 'marked' waypoint (read only); 'false' otherwise.
     */
    fun hasMarkedWayPoint(): Boolean {
        for (wp in waypoints) {
            if (wp.isReadOnly()) {
                return true
            }
        }
        return false
    }

    private fun placeEntry(entry: WayPointEntry, p: app.route.FloatPoint) {
        entry.screenPoint.setFrom(p)
    }

    /**
     * @return the coordinate formatter according to the app's settings.
     */
    private fun createUnitFormatter(): LocationFormatter {
        return CoordinateFormatFactory.getFormatter(appContext)
    }

    /**
     * The outlined labels keep their text size bubbleMargin smaller than the bubble text, as set
     * up in the constructor.
     */
    fun setLabelWidth(width: Float) {
        textLabel.setTextSize(width - bubbleMargin)
        bubble.setTextSize3(width)
    }

    private fun drawEntry(
        canvas: Canvas,
        mapView: TiledMapView,
        entry: WayPointEntry,
        box: BBox84,
        withLabel: Boolean,
        checkBounds: Boolean,
        highlighted: Boolean
    ) {

        val wayPoint = entry.wayPoint
        val wayPointPoint = wayPoint.getGeoPoint()

        if (checkBounds && !box.containsGeoPoint(wayPointPoint)) {
            entry.inView = false
            return
        }

        mapView.projectPoint(wayPointPoint, scratchPoint)

        // scratchPoint is reused for every entry, so its value is copied into the entry before the
        // next projection overwrites it.
        placeEntry(entry, scratchPoint)
        drawIcon(canvas, wayPoint, scratchPoint, highlighted)

        if (withLabel) {
            drawLabel(canvas, entry, scratchPoint, highlighted)
        }

        // Added only after drawLabel, so overlapsDrawn never compares an entry's label with
        // itself.
        drawnEntries.add(entry)
        entry.inView = true
    }

    private fun drawIcon(
        canvas: Canvas,
        point: WayPoint,
        position: app.route.FloatPoint,
        highlighted: Boolean
    ) {
        iconRenderer.drawIconByCode(canvas, point.getType(), position.x, position.y, iconScale, highlighted)
    }

    private fun drawLabel(
        canvas: Canvas,
        entry: WayPointEntry,
        position: app.route.FloatPoint,
        highlighted: Boolean
    ) {

        val x = position.x
        // The baseline goes below the icon by labelOffset plus 1.1 text heights. For example, with
        // labelOffset 34 and text size 20, y = position.y + 56.
        val y = position.y + entry.labelOffset + 1.1f * textLabel.getTextSize()

        val label = entry.label ?: return
        val doDraw: Boolean

        if (avoidCollisions) {
            // The bounds are measured and placed only when collisions are checked. Otherwise
            // labelBounds keeps its previous values.
            textLabel.measureBounds(label, entry.labelBounds)
            entry.labelBounds.offsetTo(x.toInt(), y.toInt())

            // offset the label so that it is displayed centered and 'above' the marker
            entry.labelBounds.offset(-entry.labelBounds.width() / 2, -entry.labelBounds.height())
            doDraw = overlapsDrawn(entry) == false
        } else {
            doDraw = true
        }

        if (doDraw) {
            canvas.save()
            canvas.translate(x, y)
            textLabel.drawOutlinedText(canvas, label, 0f, 0f)
            canvas.restore()
            entry.labelDrawn = true
        }
    }

    /**
     * Return the [WayPoint] near the screen location.
     */
    fun findWayPointAt(x: Float, y: Float): WayPoint? {

        for (entry in this.entries) {
            // inView comes from the last draw. When icons overlap, the first entry in list order
            // wins.
            if (entry.inView && hitTest(entry.icon, entry.screenPoint, x, y)) {
                return entry.wayPoint
            }
        }

        return null
    }

    private fun hitTest(
        icon: WaypointIconFactory.MapIcon,
        point: app.route.FloatPoint,
        x: Float,
        y: Float
    ): Boolean {
        // The rect is shifted so the icon's anchor sits on the point. For example, a 40x60 icon
        // with anchorX 0.5 and anchorY 1.0 spans x-20..x+20 and y-60..y.
        hitRect.set(
            point.x,
            point.y,
            point.x + icon.width,
            point.y + icon.height
        )

        hitRect.offset(
            -(icon.width * icon.anchorX),
            -(icon.height * icon.anchorY)
        )

        // Narrow icons are widened symmetrically to minHitWidth, with the height unchanged. For
        // example, width 20 and minHitWidth 48 give dx = 14 on each side.
        if (hitRect.width() < minHitWidth) {
            val dx = (minHitWidth - hitRect.width()) / 2f
            hitRect.inset(-dx, 0f)
        }

        return hitRect.contains(x, y)
    }

    /**
     * @return the entry of this overlay with the id of [point], `null` if there is none.
     */
    private fun findEntry(point: WayPoint): WayPointEntry? {
        for (entry in this.entries) {
            if (entry.wayPoint.id == point.id) {
                return entry
            }
        }
        return null
    }

    private fun computeBubbleOffset(
        mapView: TiledMapView,
        point: WayPoint,
        position: app.route.FloatPoint,
        out: BubbleOffset
    ): BubbleOffset {

        // Points in the lower quarter of the map view get the TOP anchor, all others the BOTTOM anchor;
        // the bubble is then moved to the matching edge of the icon.
        val icon = iconRenderer.iconByCode(point.getType())!!
        // Screen y grows downward, so for a view 1000 px high, points below y = 750 get the TOP
        // anchor.
        val threshold = (mapView as View).height * 0.75

        out.anchor = if (position.y > threshold) VerticalAlign.TOP else VerticalAlign.BOTTOM

        val yStart = when (out.anchor) {
            // BOTTOM: offset from the anchor down to the icon's bottom edge plus the label gap,
            // the same as WayPointEntry.labelOffset. TOP: offset up to the icon's top edge.
            VerticalAlign.BOTTOM -> ((1 - icon.anchorY) * icon.height) + icon.labelGap
            VerticalAlign.TOP -> -(icon.anchorY * icon.height)
            else -> 0f
        }

        out.x = position.x
        out.y = position.y + yStart

        return out
    }

    private fun buildLabelText(wayPoint: WayPoint): String {
        val name = wayPoint.getName()
        // A blank name is shown as an ellipsis so the bubble never starts with an empty line. Each
        // further item goes on its own line.
        val strBldr = StringBuilder(if (name.isBlank()) "\u2026" else name)

        val description = wayPoint.getDescription()
        if (description != null && !description.isBlank()) {
            strBldr.append("\n")
            strBldr.append(description)
        }

        if (labelConfig.alt && wayPoint.hasAltitude()) {
            strBldr.append("\n")
            strBldr.append(appContext.getString(R.string.altitude))
            strBldr.append(": ")
            strBldr.append(UnitFormatter.formatAltitude(wayPoint.altitude.toDouble(), measure).formatWithValue(appContext))
        }

        if (labelConfig.distance || labelConfig.bearing) {
            // Without a last known location the distance and bearing lines are left out entirely.
            LastKnownLocator.getLastKnownLocation(appContext)?.also {

                if (labelConfig.distance) {
                    strBldr.append("\n")
                    strBldr.append(appContext.getString(ResourceIds2.distance))
                    strBldr.append(": ")
                    val distanceMeters = geoCalculator.locationDistance(wayPoint.getLocation(), it)
                    strBldr.append(UnitFormatter.formatDistance(distanceMeters, measure).formatWithValue(appContext))
                }

                if (labelConfig.bearing) {
                    strBldr.append("\n")
                    strBldr.append(appContext.getString(ResourceIds2.bearing))
                    strBldr.append(": ")
                    // Bearing is measured from the current location to the waypoint.
                    val bearing = geoCalculator.bearingBetweenLocations(it, wayPoint.getLocation()).toFloat()
                    strBldr.append(UnitFormatter.formatAngle(bearing, measure).formatWithValue(appContext, Measure.TextStyle2.NORMAL))
                }
            }
        }

        if (labelConfig.coords) {
            strBldr.append("\n")
            strBldr.append(unitConverter.formatLocationOnly(wayPoint.getLocation(), " "))
        }

        return strBldr.toString()
    }

    /**
     * Replace the references to waypoints with the given [waypoints].
     */
    @Synchronized
    fun replaceWayPoints(waypoints: List<WayPoint>) {
        this.waypoints.clear()
        this.waypoints.addAll(waypoints)
        this.entries.clear()
        for (wp in waypoints) {
            val entry = WayPointEntry(wp, iconRenderer.iconByCode(wp.getType())!!)
            this.entries.add(entry)
        }
    }

    /**
     * Updates the WayPoint with the same ID; ignored if not found.
     */
    fun updateWayPoint(waypoint: WayPoint) {
        if (waypoints.isNotEmpty()) {
            synchronized(this) {
                val existing = waypoints.find { it.id == waypoint.id }
                if (existing != null) {
                    val index = waypoints.indexOf(existing)
                    // The new instance takes the old one's index, so the drawing and hit-test
                    // order is kept.
                    waypoints[index] = waypoint

                    findEntry(waypoint)?.also {
                        // If no icon exists for the new type, the entry keeps its old waypoint,
                        // icon and label.
                        iconRenderer.iconByCode(waypoint.getType())?.also { icon -> it.update(waypoint, icon) }
                    }
                }
            }

            // The focused instance and its bubble text were built from the old waypoint, so the
            // focus is dropped instead of showing stale data.
            if (focusedWayPoint?.id == waypoint.id) {
                clearFocus()
            }
        }
    }

    /**
     * Sets the focused [WayPoint]; `null` clears the focus.
     *
     * @param waypoint The waypoint to focus.
     */
    fun setFocusedWayPoint(waypoint: WayPoint?) {
        if (waypoint == null) {
            focusedEntry = null
        } else {
            // The bubble text is built only in Bubble style. Focused style draws no text for the
            // focused waypoint.
            if (style == LabelStyle.Bubble) {
                bubble.setText4(buildLabelText(waypoint))
            }
            // Stays null when the waypoint has no entry in this overlay. onDraw then draws nothing
            // for the focus.
            focusedEntry = findEntry(waypoint)
        }

        this.focusedWayPoint = waypoint
    }

    override fun onAttach() {
        // A load still running when this overlay attaches is cancelled so that it cannot fill the
        // overlay afterwards. restoreInProgress is raised only when such a job existed.
        loadJob?.also {
            it.cancel()
            restoreInProgress = true
        }
        loadJob = null
    }

    /**
     * Clears all stored/shown waypoints.
     */
    @Synchronized
    fun clearWayPoints() {
        waypoints.clear()
        entries.clear()
    }

    /**
     * Removes the waypoints, except those, which are labeled as 'marked' (read-only).
     */
    fun removeUnmarked() {
        val markedIds = HashSet<NamedItem>()

        // Collects the waypoints that are not read-only. Only read-only waypoints survive the
        // removal.
        for (wayPoint in waypoints) {
            if (wayPoint.isReadOnly() == false) {
                markedIds.add(wayPoint)
            }
        }

        if (markedIds.isNotEmpty()) {
            val idList = ArrayList<Long>(markedIds.size)
            for (id in markedIds) {
                idList.add(id.id)
            }
            removeByIds(idList)
        }
    }

    /**
     * Removes the waypoint with the given [id] if present.
     *
     * @param id The ID of [WayPoint] to be removed.
     */
    fun removeById(id: Long) {
        removeByIds(listOf(id))
    }

    /**
     * Removes the waypoints with the given [ids].
     *
     * @param ids The IDs of [WayPoint] to be removed.
     */
    fun removeByIds(ids: List<Long?>) {
        if (waypoints.isEmpty() || ids.isEmpty()) {
            return
        }

        val waypointsToRemove = ArrayList<WayPoint>()
        for (wp in waypoints) {
            // Waypoints with id -1 are never matched and so never removed here. Waypoints and
            // entries are filtered separately by the same rule.
            if (wp.id != -1L && ids.contains(wp.id)) {
                waypointsToRemove.add(wp)
            }
        }
        if (waypointsToRemove.isNotEmpty()) {
            waypoints.removeAll(waypointsToRemove)
        }

        val entriesToRemove = ArrayList<WayPointEntry>()
        for (entry in entries) {
            if (entry.wayPoint.id != -1L && ids.contains(entry.wayPoint.id)) {
                entriesToRemove.add(entry)
            }
        }
        if (entriesToRemove.isNotEmpty()) {
            entries.removeAll(entriesToRemove.toSet())
        }
    }

    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: MapLayer.DrawTarget,
        matrix: Matrix?
    ) {
        this.mapView = mapView

        if (waypoints.isEmpty()) {
            return
        }

        mapView.getVisibleBoundingBox(viewBox)
        viewBox.normalize()

        // Collisions are checked only against labels drawn in the current frame.
        drawnEntries.clear()

        // The focused waypoint is skipped in the first pass and drawn last, so it sits on top of
        // the others.
        val focused = focusedWayPoint

        // first loop over all waypoint and draw non 'focused' WayPoints
        for (entry in entries) {

            // labelDrawn is reset just before each entry is drawn. Earlier entries keep their
            // flag, so earlier entries in the list win when labels overlap.
            entry.labelDrawn = false
            val wayPointId = entry.wayPoint.id

            if (hiddenIds.contains(wayPointId) || (focused != null && wayPointId == focused.id)) {
                continue
            }

            drawEntry(canvas, mapView, entry, viewBox, showLabels, true, false)
        }

        if (focused == null) {
            return
        }

        if (hiddenIds.contains(focused.id)) {
            return
        }

        focusedEntry?.also {

            when (style) {

                LabelStyle.Bubble -> {
                    // checkBounds is false here, so the focused entry always gets a screen point
                    // and inView = true even when it lies outside the visible box. The bubble and
                    // the hit test then keep following it. No name label is drawn because the
                    // bubble carries the text.
                    drawEntry(canvas, mapView, it, viewBox, false, false, false)
                    val bubbleOffset = computeBubbleOffset(mapView, focused, it.screenPoint, this.bubbleOffset)
                    bubble.vAlign = bubbleOffset.anchor
                    bubble.draw(
                        canvas,
                        bubbleOffset.x,
                        bubbleOffset.y,
                        0f
                    )
                }

                LabelStyle.Focused -> {
                    drawEntry(canvas, mapView, it, viewBox, false, false, true)
                }
            }
        }
    }

    private fun overlapsDrawn(entry: WayPointEntry): Boolean {

        if (drawnEntries.isEmpty()) {
            return false
        }

        for (entry2 in drawnEntries) {
            if (entry2.labelDrawn) {
                if (entry2.labelBounds.intersects(
                        entry.labelBounds.left,
                        entry.labelBounds.top,
                        entry.labelBounds.right,
                        entry.labelBounds.bottom
                    )
                ) {
                    return true
                }
            }
        }

        return false
    }

    fun handleTouch(event: MotionEvent): Boolean {
        if (touchBlocked) return false
        // A press that starts on an icon focuses it and consumes the following MOVE and UP events.
        // A press that starts elsewhere is left to other handlers.
        return when (event.action) {
            android.view.MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) {
                    return false
                }

                pressedOnEntry = false

                for (entry in entries) {
                    if (entry.inView) {
                        if (hitTest(entry.icon, entry.screenPoint, event.x, event.y)) {
                            pressedOnEntry = true
                            setFocusedWayPoint(entry.wayPoint)
                            break
                        }
                    }
                }
                return pressedOnEntry
            }

            android.view.MotionEvent.ACTION_MOVE -> {
                return pressedOnEntry
            }

            android.view.MotionEvent.ACTION_UP -> {
                if (pressedOnEntry == true) {
                    pressedOnEntry = false
                    return true
                }
                return false
            }

            else -> false
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        restoreInProgress = true
        startLoad(appContext, savedInstanceState, key, this)
    }

    private fun toIdArray(list: List<WayPoint>): LongArray = NamedItem.toIdArray(list)!!

    /**
     * The load runs on the IO dispatcher, so waypoints, entries, focus and hidden ids of the
     * target overlay are filled off the main thread. The job is kept in the companion object.
     */
    private fun startLoad(ctx: Context, bundle: Bundle, key: String, overlay: WayPointOverlay) {
        restoreInProgress = false

        loadJob = CoroutineScope(Dispatchers.IO).launch {
            loadWayPoints(ctx, overlay, this@WayPointOverlay, bundle, key)
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // With no waypoints nothing at all is written, not even the hidden ids or focus. The keys
        // used here must match those read back in loadWayPoints.
        if (waypoints.isEmpty()) return

        outState.putLongArray(key, toIdArray(waypoints))
        val focused = focusedWayPoint
        if (focused != null) {
            outState.putParcelable(makeKey(key, "focused"), focused)
        }

        if (hiddenIds.isNotEmpty()) {
            outState.putLongArray(makeKey(key, "hidden"), hiddenIds.toLongArray())
        }
    }

    /**
     * Show/Hide the waypoint on the map.
     *
     * @param wayPoint The [WayPoint] to be toggled on the map view.
     * @param showMarker set 'false' to hide; setting it to 'true' will make it visible
     */
    fun setVisible(wayPoint: WayPoint?, showMarker: Boolean) {
        if (wayPoint == null) {
            return
        }

        if (showMarker == false) {
            hiddenIds.add(wayPoint.id)
        } else {
            hiddenIds.remove(wayPoint.id)
        }
    }

    /**
     * Loads the waypoints stored by [saveState] under [key] (ids, focused waypoint, hidden ids) into [overlay].
     */
    private fun loadWayPoints(ctx: Context, overlay: WayPointOverlay, owner: WayPointOverlay, bundle: Bundle, key: String) {
        // If the ids are missing or the repository returns null, the load ends quietly and neither
        // hidden ids nor focus are restored.
        val ids = bundle.getLongArray(key) ?: return
        val list = WayPointRepository.getOrCreate(ctx).getWayPointsByIds(ids) ?: return
        // The list is replaced before the focus is restored so that setFocusedWayPoint can find
        // the matching entry. In the other order focusedEntry would stay null and no focus would
        // be drawn.
        overlay.replaceWayPoints(list)
        bundle.getLongArray(owner.makeKey(key, "hidden"))?.also { hidden ->
            overlay.hiddenIds.addAll(hidden.toList())
        }
        bundle.getParcelable<WayPoint>(owner.makeKey(key, "focused"))?.also {
            overlay.setFocusedWayPoint(it)
        }
    }

    companion object {

        /**
         * Shared by every WayPointOverlay instance. A new load replaces the reference, and
         * onAttach of any instance cancels whatever load is pending.
         */
        private var loadJob: Job? = null
    }

    /**
     * The entry for a [WayPoint] holding computed values.
     */
    private class WayPointEntry(wayPoint: WayPoint, icon: WaypointIconFactory.MapIcon) {

        var wayPoint = wayPoint
            private set
        var icon = icon
            private set
        val screenPoint: app.route.FloatPoint by lazy { app.route.FloatPoint() }
        var inView: Boolean = false

        var label: String? = null
            private set

        /**
         * Distance from the icon's anchor point to its bottom edge plus the icon's label gap.
         */
        var labelOffset: Float = 0f
            private set

        var labelDrawn: Boolean = false

        val labelBounds: Rect by lazy { Rect() }

        init {
            updateLabel()
        }

        private fun updateLabel() {
            // Names that are blank get no label, and drawLabel then draws nothing. Longer names
            // are ellipsized to 16 characters.
            label = if (wayPoint.getName().isBlank()) null else {
                TextUtils2.ellipsize(wayPoint.getName(), 16)
            }
            // For example, a 60 px high icon with anchorY 0.5 and labelGap 4 gives 30 + 4 = 34.
            labelOffset = ((1 - icon.anchorY) * icon.height) + icon.labelGap
        }

        /**
         * Updates the entry with the given waypoint and icon.
         *
         * @param wayPoint The [WayPoint]
         * @param icon the [MapIcon]
         */
        fun update(wayPoint: WayPoint, icon: WaypointIconFactory.MapIcon) {
            this.wayPoint = wayPoint
            this.icon = icon
            this.updateLabel()
        }
    }

}
