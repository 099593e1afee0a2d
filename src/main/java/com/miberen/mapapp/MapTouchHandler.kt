package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent

/**
 * Simple class to handle touch events.
 *
 */
class MapTouchHandler(
    ctx: Context,
    private val listener: TouchGestureDetector.Listener,
    width: Int,
    height: Int
) {

    /**
     * The internal gesture detector.
     */
    private val gestureDetector: EdgeTouchDetector = EdgeTouchDetector(ctx)

    /**
     * The previous x coord.
     */
    private var lastX = 0f

    /**
     * The previous y coord.
     */
    private var lastY = 0f

    /**
     * The scroll x value.
     */
    private var deltaX = 0f

    /**
     * The scroll y value.
     */
    private var deltaY = 0f


    /**
     * Handle the touch events.
     *
     * @param event The [MotionEvent].
     * @return If this event was handled.
     */
    private fun handleTouchEvent(event: MotionEvent): Boolean {
        // actionMasked strips the pointer index bits, so secondary-finger events arrive as
        // ACTION_POINTER_DOWN/UP and fall through to the else branch.
        val action = event.actionMasked
        val count = event.pointerCount

        // x and y are those of the first pointer only, so extra fingers never change the scroll
        // delta.
        val x = event.x
        val y = event.y

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                listener.onDown()
            }

            MotionEvent.ACTION_UP -> {
                listener.onUp()
            }

            MotionEvent.ACTION_MOVE -> {
                // The delta is measured from the last reported position; for example, lastX 100
                // and x 112 give deltaX 12.
                deltaX = x - lastX
                deltaY = y - lastY
                // lastX/lastY advance only when a scroll is reported, so zero-length moves emit
                // nothing.
                if (deltaX != 0f || deltaY != 0f) {
                    listener.onScroll(deltaX, deltaY)
                    lastX = x
                    lastY = y
                }
            }

            MotionEvent.ACTION_CANCEL -> {
            }
            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Handles a touch event and reports a single tap when the gesture ends or is cancelled.
     *
     * @param event The touch event.
     * @return If the event was handled.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // handleTouchEvent runs first, so onUp fires before onSingleTap for the same up event.
        val result = handleTouchEvent(event)

        when (action) {
            MotionEvent.ACTION_POINTER_UP -> {
            }

            // Both up and cancel report a tap at the event position and return true whatever
            // handleTouchEvent returned.
            MotionEvent.ACTION_UP -> {
                listener.onSingleTap(event.x, event.y)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                listener.onSingleTap(event.x, event.y)
                return true
            }
        }

        return result
    }
}
