/*
 * Turns raw touch events into scroll, tap, long-press and two-finger pinch callbacks on a
 * Listener. onTouchEvent feeds each event first to a TwoFingerGestureDetector, then to
 * handleMotion, and then settles single taps on up or cancel. handleMotion tracks one-finger drags
 * against the touch slop, and tracks span and focus changes of the first two pointers. A long
 * press is timed by a Handler message queued on down inside an inset tap area. That message is
 * removed on movement past the slop, on a second pointer, on up or cancel, or when the detector is
 * disabled. The position reported for a long press is kept in the companion object.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.ViewConfiguration
import java.lang.ref.WeakReference
import res.DimenRes
import app.util.PathGeometry

/**
 * A gesture detector handling scrolling, long press and pinch gestures.
 */
class TouchGestureDetector(ctx: Context, private val listener: Listener, width: Int, height: Int) {

    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Squared once so that movement checks compare squared distances without a root. For example,
     * a slop of 8 px gives 64, so a move of (6,6), which squares to 72, exceeds it.
     */
    private val slopSquared = touchSlop * touchSlop
    /**
     * Serves two purposes: the inset of the tap area on each side, and the smallest finger
     * distance that still produces a scale callback.
     */
    private val minSpan = ctx.resources.getDimensionPixelSize(DimenRes.gesture_min_span)
    private var multiTouch = false
    /**
     * Shrunk by minSpan on every side in init, and a down outside it starts no long-press timer.
     * For example, 1080×1920 with minSpan 40 leaves x 40..1040 and y 40..1880.
     */
    private val tapArea = RectF(0f, 0f, width.toFloat(), height.toFloat())
    private var currentSpan = 0f
    private var previousSpan = 0f
    private var focusX = 0f
    private var focusY = 0f
    private var prevFocusX = 0f
    private var prevFocusY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var deltaX = 0f
    private var deltaY = 0f
    /**
     * Stays true after the second finger lifts. The next one-finger move then only resets
     * lastX/lastY instead of scrolling by the jump from the focus point to the remaining finger.
     */
    private var pinching = false
    /**
     * Makes the first scale callback of a pinch report zero focus movement.
     */
    private var justStarted = false
    /**
     * Cleared by a second pointer, by movement past the slop from the down point, or by a fired
     * long press. It is read on ACTION_UP to decide on onSingleTap.
     */
    private var isTap = false
    private var downX = 0f
    private var downY = 0f

    private val focusPoint = PointF()
    private val gestureDetector: EdgeTouchDetector = EdgeTouchDetector(ctx)
    private val distanceCalc: PathGeometry = PathGeometry()
    private val scrollDetector: TwoFingerGestureDetector

    private val handler: DetectorHandler = DetectorHandler(this)

    /**
     * Enable or disable this touch gesture detector.
     *
     * @param enabled
     */
    var isEnabled = true

        set(enabled) {
            field = enabled
            if (!enabled) {
                // Dropping a pending long press here stops a gesture that began while enabled from
                // firing onLongPress later.
                handler.removeMessages(DetectorHandler.MESSAGE_LONG_PRESS)
            }
        }

    /**
     * Writes into the given point instead of allocating one. For example, (0,0) and (100,40) give
     * (50,20).
     */
    private fun midpoint(x1: Float, y1: Float, x2: Float, y2: Float, outPoint: PointF) {
        outPoint.x = (x1 + x2) / 2.0f
        outPoint.y = (y1 + y2) / 2.0f
    }

    private fun handleMotion(event: MotionEvent): Boolean {
        var eventConsumed = false
        val action = event.actionMasked
        val pointerCount = event.pointerCount
        val x = event.x
        val y = event.y

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                downX = x
                downY = y
                isTap = true
                if (isEnabled) {
                    if (tapArea.contains(x, y)) {
                        // Clears any earlier pending message, so at most one long press is queued.
                        handler.removeMessages(DetectorHandler.MESSAGE_LONG_PRESS)

                        lastTapX = x
                        lastTapY = y
                        // The time is based on the down time, not on now. With a 100 ms tap
                        // timeout and a 500 ms long-press timeout, the message fires 600 ms after
                        // the finger touched.
                        handler.sendEmptyMessageAtTime(DetectorHandler.MESSAGE_LONG_PRESS,
                                event.downTime + tapTimeout + longPressTimeout)
                    }
                }
                // Reported even when the detector is disabled or the down lies outside the tap
                // area.
                listener.onDown()
                eventConsumed = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                handler.removeMessages(DetectorHandler.MESSAGE_LONG_PRESS)
                isTap = false

                // A pinch starts only with exactly two pointers away from the edge. A third finger
                // just cancels the tap and the long press.
                if (!gestureDetector.isNearEdge(event) && pointerCount == 2) {
                    pinching = true
                    multiTouch = true
                    val x1 = event.getX(0)
                    val x2 = event.getX(1)
                    val y1 = event.getY(0)
                    val y2 = event.getY(1)

                    midpoint(x1, y1, x2, y2, focusPoint)
                    prevFocusX = focusPoint.x
                    prevFocusY = focusPoint.y
                    // Seeds the span, so the first accepted move scales against the distance
                    // measured when the second finger went down.
                    previousSpan = distanceCalc.distanceFloats(x1, y1, x2, y2).toFloat()
                    justStarted = true
                    listener.onPinchStart()
                    eventConsumed = true
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // During ACTION_POINTER_UP the count still includes the lifting pointer, so 2
                // means going from two fingers to one. onPinchEnd gets the last focus accepted in
                // a move.
                if (multiTouch && event.pointerCount == 2) {
                    multiTouch = false
                    listener.onPinchEnd(focusX, focusY)
                }
                eventConsumed = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!multiTouch) {
                    if (pinching) {
                        lastX = x
                        lastY = y
                        pinching = false
                        return true
                    }

                    if (isEnabled) {
                        // Measured from the position stored on down, with each axis truncated to
                        // whole pixels before squaring.
                        val dx = (event.x - lastTapX).toInt()
                        val dy = (event.y - lastTapY).toInt()
                        if (dx * dx + dy * dy > slopSquared) handler.removeMessages(DetectorHandler.MESSAGE_LONG_PRESS)
                    }

                    // Tap detection measures from downX/downY, independent of the long-press check
                    // above.
                    if ((x - downX) * (x - downX) + (y - downY) * (y - downY) > slopSquared) isTap = false

                    deltaX = x - lastX
                    deltaY = y - lastY

                    // lastX/lastY advance only when a scroll is reported, so each onScroll carries
                    // the change since the previous report. For example, (100,200) moving to
                    // (103,196) reports (3,-4).
                    if (deltaX != 0f || deltaY != 0f) {
                        listener.onScroll(deltaX, deltaY)
                        lastX = x
                        lastY = y
                    }
                    eventConsumed = true
                } else if (pointerCount >= 2) {
                    // Near an edge the move returns false and leaves the stored span and focus
                    // untouched.
                    if (gestureDetector.isNearEdge(event)) return eventConsumed

                    val x1 = event.getX(0)
                    val x2 = event.getX(1)
                    val y1 = event.getY(0)
                    val y2 = event.getY(1)

                    midpoint(x1, y1, x2, y2, focusPoint)
                    val x = focusPoint.x
                    val y = focusPoint.y
                    val span = distanceCalc.distanceFloats(x1, y1, x2, y2).toFloat()

                    // Spans below minSpan are ignored entirely: nothing scales or pans, and
                    // previousSpan keeps its old value.
                    if (span >= minSpan) {
                        focusX = x
                        focusY = y
                        currentSpan = span
                        // Relative to the last accepted span, so 200 px growing to 220 px gives
                        // 1.1, and a zero previous span gives 1.
                        val scale = if (previousSpan > 0) currentSpan / previousSpan else 1f
                        var dx = x - prevFocusX
                        var dy = y - prevFocusY
                        if (justStarted) {
                            justStarted = false
                            dx = 0f
                            dy = 0f
                        }
                        listener.onScale(x, y, scale, dx, dy)
                        // Storing the accepted span and focus makes every onScale incremental.
                        previousSpan = currentSpan
                        prevFocusX = focusX
                        prevFocusY = focusY
                    }
                    eventConsumed = true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isEnabled) handler.removeMessages(DetectorHandler.MESSAGE_LONG_PRESS)
                listener.onUp()
                eventConsumed = true
            }
            // Unlike ACTION_UP, cancel does not call onUp.
            MotionEvent.ACTION_CANCEL -> {
                if (isEnabled) {
                    handler.removeMessages(DetectorHandler.MESSAGE_LONG_PRESS)
                }
                eventConsumed = true
            }
        }
        return eventConsumed
    }

    /**
     * Handles a touch event.
     *
     * @param event The motion event.
     * @return `true` if the event was handled, `false` else.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked

        // The two-finger detector sees every event before handleMotion, whatever handleMotion
        // returns.
        scrollDetector.onTouchEvent(event)
        var eventConsumed = handleMotion(event)

        when (action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // pinching is only true here after a second finger went down, which already
                // cleared isTap.
                val x = if (pinching) focusX else event.x
                val y = if (pinching) focusY else event.y

                if (action == MotionEvent.ACTION_UP && isTap) listener.onSingleTap(x, y)
                // Reset for the next gesture. A cancel ends it without a tap.
                isTap = false
                pinching = false
                eventConsumed = true
            }
        }

        return eventConsumed
    }

    companion object {
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
        private val tapTimeout = ViewConfiguration.getTapTimeout()
        /**
         * Written on each accepted down and read both by the move check and by the long-press
         * callback.
         */
        private var lastTapX = 0f
        private var lastTapY = 0f
    }

    /**
     * Callbacks for the detected gestures.
     */
    interface Listener {
        fun onScroll(dx: Float, dy: Float): Boolean
        fun onDown(): Boolean
        fun onTwoFingerGesture(x: Float, y: Float, value: Float): Boolean
        fun onLongPress(x: Float, y: Float)
        fun onSingleTap(x: Float, y: Float)
        fun onUp()
        fun onPinchEnd(x: Float, y: Float)
        fun onPinchStart(): Boolean
        fun onScale(x: Float, y: Float, scale: Float, dx: Float, dy: Float): Boolean
    }

    /**
     * Holds the detector weakly, so a queued long-press message does not keep it alive. A message
     * that arrives after the detector is gone is ignored.
     */
    private class DetectorHandler(gestureDetector: TouchGestureDetector) : Handler() {

        private val detectorRef: WeakReference<TouchGestureDetector> = WeakReference(gestureDetector)

        override fun handleMessage(msg: Message) {
            val detector = detectorRef.get()
            if (detector != null && msg.what == MESSAGE_LONG_PRESS) {
                // Clearing isTap keeps the following ACTION_UP from also reporting a single tap.
                detector.isTap = false
                detector.listener.onLongPress(lastTapX, lastTapY)
            }
        }

        companion object {
            internal const val MESSAGE_LONG_PRESS = 123
        }
    }

    init {
        // Runs after the property initializers, so minSpan is already read. The inset applies to
        // both ends of each axis.
        tapArea.inset(minSpan.toFloat(), minSpan.toFloat())
        this.scrollDetector = TwoFingerGestureDetector(ctx, listener)
    }
}
