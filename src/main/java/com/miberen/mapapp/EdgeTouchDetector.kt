package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Detect when ever pointers are near the device's edge.
 *
 * @param ctx the context
 */
class EdgeTouchDetector(private val ctx: Context) {

    private var maxX = 0f
    private var maxY = 0f
    private val edgeSlop = ViewConfiguration.get(ctx).scaledEdgeSlop.toFloat()


    /**
     * Calculate the x-position for the given pointerIndex, and the given motion-events rawX/X deviation.
     *
     * @param event the motion-event
     * @param pointerIndex the pointerIndex (0-based)
     * @return the pointer's x-position relative to the screen's coordinate system in pixels
     */
    fun getPointerX(event: MotionEvent, pointerIndex: Int): Float {
        // The offset between raw and view coordinates is taken from the primary pointer and
        // applied to every other pointer.
        val dev = event.rawX - event.x
        // An index past pointerCount yields 0f.
        return if (pointerIndex < event.pointerCount) event.getX(pointerIndex) + dev else 0f
    }

    /**
     * Calculate the y-position for the given pointerIndex, and the given motion-events rawY/Y deviation.
     *
     * @param event the motion-event
     * @param pointerIndex the pointerIndex (0-based)
     * @return the pointer's y-position relative to the screen's coordinate system in pixels
     */
    fun getPointerY(event: MotionEvent, pointerIndex: Int): Float {
        val dev = event.rawY - event.y
        return if (pointerIndex < event.pointerCount) event.getY(pointerIndex) + dev else 0f
    }

    /**
     * Does a motion-event occur near a device's edge?
     *
     * @param event the event
     * @return true or false
     */
    fun isNearEdge(event: MotionEvent): Boolean {
        val dm = ctx.resources.displayMetrics
        // Recomputed on each call so a rotation or size change is picked up. For example, width
        // 1080 and slop 24 give maxX 1056.
        maxX = dm.widthPixels - edgeSlop
        maxY = dm.heightPixels - edgeSlop

        val rawX = event.rawX
        val rawY = event.rawY
        val x1 = getPointerX(event, 1)
        val y1 = getPointerY(event, 1)

        val isBezelOne = (rawX < edgeSlop || rawY < edgeSlop || rawX > maxX || rawY > maxY)
        // The pointerCount check keeps the 0f returned for a missing second pointer from counting
        // as an edge touch.
        val isBezelTwo = event.pointerCount > 1 && (x1 < edgeSlop || y1 < edgeSlop || x1 > maxX || y1 > maxY)

        // True when either the primary or the second pointer is within edgeSlop of any screen
        // side.
        return if (isBezelOne && isBezelTwo) {
            true
        } else if (isBezelOne) {
            true
        } else isBezelTwo
    }
}
