/*
 * Follows two-finger touch sequences and reports their midpoint and rotation to the listener. A
 * second finger going down copies the event as the start snapshot and asks EdgeTouchDetector about
 * it. When that check fails, the rejected flag is set, either at once or on a later move, and
 * onTouchEvent then sends events to onMultiTouchMove. That method measures the angle between the
 * start and current finger vectors and calls the listener. Cancel or a finger lifting resets the
 * state so the next sequence starts over. The stored MotionEvent copies are recycled whenever they
 * are replaced or reset.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent

/**
 * Detects two-finger gestures and passes their midpoint and rotation to the [listener].
 */
class TwoFingerGestureDetector(ctx: Context, private val listener: TouchGestureDetector.Listener) {

    private val pointerTracker = EdgeTouchDetector(ctx)

    /**
     * True while the edge check passes for the current pointer sequence.
     */
    private var tracking: Boolean = false
    /**
     * Once set, onTouchEvent routes events to onMultiTouchMove instead of handleFirstTouch, until
     * reset clears it.
     */
    private var rejected: Boolean = false

    private var startEvent: MotionEvent? = null
    private var currentEvent: MotionEvent? = null
    /**
     * Pressure values are read at each event's action index; their ratio gates whether a move is
     * reported.
     */
    private var startPressure: Float = 0f
    private var currentPressure: Float = 0f

    /**
     * Vector from pointer 0 to pointer 1 in the start snapshot; currentDx and currentDy hold the
     * same for the latest event.
     */
    private var startDx: Float = 0f
    private var startDy: Float = 0f
    private var currentDx: Float = 0f
    private var currentDy: Float = 0f

    private fun computeMidpoint(x1: Float, y1: Float, x2: Float, y2: Float, dest: PointF) {
        dest.x = (x1 + x2) / 2f
        dest.y = (y1 + y2) / 2f
    }

    /** Provide the [listener] with pinch data for the double-tap gesture. */
    private fun onMultiTouchMove(action: Int, event: MotionEvent) {

        when (action) {

            MotionEvent.ACTION_CANCEL -> reset()

            MotionEvent.ACTION_POINTER_UP -> {
                updateSnapshot(event)
                reset()
            }

            MotionEvent.ACTION_MOVE -> {

                updateSnapshot(event)

                // A ratio above 0.67 is needed; with a start pressure of 0.9, a current pressure
                // of 0.6 gives about 0.667 and the move is skipped.
                val zoomLevel = currentPressure / startPressure

                if (zoomLevel > 0.67f) {

                    val midX1: Float
                    val midY1: Float

                    // delta(A,B) = atan2(y2,x2) - atan2(y1,x1)
                    val angle =
                        Math.atan2(currentDy.toDouble(), currentDx.toDouble()) -
                                Math.atan2(startDy.toDouble(), startDx.toDouble())

                    computeMidpoint(
                        event.getX(0),
                        event.getY(0),
                        event.getX(1),
                        event.getY(1),
                        midpoint
                    )

                    midX1 = midpoint.x
                    midY1 = midpoint.y

                    val handled = listener.onTwoFingerGesture(
                        midX1, midY1,
                        Math.toDegrees(angle).toFloat()
                    )

                    // Replacing the start snapshot makes the next angle relative to this event, so
                    // a handled gesture reports rotation step by step; an unhandled one keeps
                    // adding to the original start.
                    if (handled) {
                        this.startEvent!!.recycle()
                        this.startEvent = MotionEvent.obtain(event)
                    }
                }
            }
        }
    }

    private fun handleFirstTouch(action: Int, event: MotionEvent) {

        when (action) {

            MotionEvent.ACTION_MOVE -> {

                if (tracking) {
                    tracking = pointerTracker.isNearEdge(event)

                    if (!tracking) {
                        rejected = true
                    }
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {

                // Clears any earlier snapshot and flags before a new two-finger sequence begins.
                reset()

                startEvent = MotionEvent.obtain(event)

                updateSnapshot(event)

                tracking = pointerTracker.isNearEdge(event)

                if (!tracking) {
                    rejected = true
                    return
                }
            }
        }

    }

    /**
     * Recycles the stored events and clears the tracking flags.
     */
    private fun reset() {
        this.startEvent?.recycle()
        this.startEvent = null
        this.currentEvent?.recycle()
        this.currentEvent = null
        this.rejected = false
        this.tracking = false
    }

    private fun updateSnapshot(event: MotionEvent) {
        // Without a start snapshot no deltas can be computed, so events arriving after a reset
        // leave the stored values unchanged.
        if (this.startEvent == null) {
            return
        }

        currentEvent?.recycle()
        currentEvent = null

        currentEvent = MotionEvent.obtain(event)

        currentPressure = event.getPressure(event.actionIndex)
        startPressure = startEvent!!.getPressure(startEvent!!.actionIndex)

        // Reads pointer index 1, so the start snapshot must come from an event carrying at least
        // two pointers.
        startDx = startEvent!!.getX(1) - startEvent!!.getX(0)
        startDy = startEvent!!.getY(1) - startEvent!!.getY(0)

        currentDx = event.getX(1) - event.getX(0)
        currentDy = event.getY(1) - event.getY(0)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {

        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        val action = event.action and MotionEvent.ACTION_MASK

        if (!rejected) {
            handleFirstTouch(action, event)
        } else {
            onMultiTouchMove(action, event)
        }

        // Always claims the event, whether or not a gesture was reported.
        return true
    }

    /** Reusable float point */
    private val midpoint = PointF()

    companion object {


    }
}
