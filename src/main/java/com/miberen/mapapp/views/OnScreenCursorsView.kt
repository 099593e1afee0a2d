/*
 * Draws four triangular arrows in a square of the view's smaller side, anchored at the top-left,
 * and turns touches on them into direction presses. onSizeChanged sizes the square and builds one
 * shared triangle path. drawArrows draws that path translated and rotated for each direction and
 * refreshes the hit rectangles that onTouchEvent tests. A press notifies the listener on
 * ACTION_DOWN and highlights the arrow. On ACTION_UP a circle pulse animates from the pressed
 * arrow's center and the highlight is cleared.
 */
package com.miberen.mapapp.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.core.content.ContextCompat
import kotlin.math.min
import app.route.FloatPoint
import app.util.PathGeometry
import com.miberen.mapapp.AppResources2

class OnScreenCursorsView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    interface OnDirectionListener {
        fun onDirectionPressed(direction: Direction)
    }

    enum class Direction {
        Up,
        Right,
        Down,
        Left
    }

    /**
     * upColor strokes every arrow; downColor fills unpressed arrows and pressedColor fills the
     * pressed one.
     */
    private val upColor = ContextCompat.getColor(ctx, AppResources2.ColorRes.cursor_arrow_stroke)
    private val downColor = ContextCompat.getColor(ctx, AppResources2.ColorRes.cursor_arrow_fill)
    private val pressedColor = ContextCompat.getColor(ctx, AppResources2.ColorRes.cursor_pressed)

    private var viewSize = 0f
    private var halfSize = 0f
    /**
     * Set in buildArrowPath: arrowInset is 20% of the square side and is also the triangle radius
     * and half a hit rectangle's side. arrowOffset is the distance from the center to each arrow's
     * origin; for a 200 px side these are 40 and 60.
     */
    private var arrowInset = 0f
    private var arrowOffset = 0f

    private val arrowPath = Path()

    private var centerX = 0f
    private var centerY = 0f

    private val outlinePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.view_line_width)
        color = Color.RED
    }

    private val arrowStrokePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeWidth = ctx.resources.getDimension(AppResources2.DimenRes.outline_width)
        strokeMiter = ctx.resources.getDimension(AppResources2.DimenRes.outline_width)
        color = upColor
    }

    private val arrowFillPaint = Paint(arrowStrokePaint).apply {
        style = Paint.Style.FILL
        color = downColor
    }

    private val triangleHelper = PathGeometry()

    private val upHitRect = RectF()
    private val downHitRect = RectF()
    private val rightHitRect = RectF()
    private val leftHitRect = RectF()

    private var pressedDirection: Direction? = null
    /**
     * Set when a down press hits an arrow, so the matching up event starts the pulse.
     */
    private var pendingTouch = false
    var listener: OnDirectionListener? = null

    /**
     * Pulse state read by draw: while pulseActive is true, a circle of pulseRadius is drawn at
     * (touchX, touchY).
     */
    private var pulseActive = false
    private var pulseRadius = 0f
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Replaced in onSizeChanged by one sixth of the square side.
     */
    private var pulseStartRadius = resources.getDimension(AppResources2.DimenRes.outline_pulse_radius_start)
    private val pulseEndRadius = resources.getDimension(AppResources2.DimenRes.outline_pulse_radius_end)
    private val pulseInterpolator = AccelerateInterpolator()
    private val pulseDurationMillis: Long = 250
    private val pressedScale = 1.1f
    private val pulsePaint = Paint().apply {
        color = ContextCompat.getColor(context, AppResources2.ColorRes.cursor_pressed)
        strokeWidth = context.resources.getDimension(AppResources2.DimenRes.view_line_width)
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private fun drawArrows(canvas: Canvas, cx: Float, cy: Float) {
        //Arrow for up
        canvas.save()
        canvas.translate(cx, cy - arrowOffset)
        // The fill paint is shared by all four arrows, so its color is reset before each one;
        // otherwise a pressed color would carry into the arrows drawn after it.
        arrowFillPaint.color = downColor
        if (pressedDirection == Direction.Up) {
            // The pressed arrow is drawn enlarged by pressedScale and filled with pressedColor.
            canvas.scale(pressedScale, pressedScale, 0f, -arrowOffset)
            arrowFillPaint.color = pressedColor
        }
        canvas.drawPath(arrowPath, arrowFillPaint)
        canvas.drawPath(arrowPath, arrowStrokePaint)
        canvas.restore()

        //Arrow for right
        canvas.save()
        canvas.translate(arrowOffset + cx, cy)
        arrowFillPaint.color = downColor
        if (pressedDirection == Direction.Right) {
            canvas.scale(pressedScale, pressedScale, arrowOffset, 0f)
            arrowFillPaint.color = pressedColor
        }
        // The unrotated path is used for the up arrow, so rotations of 90, 180 and 270 degrees
        // give the right, down and left arrows.
        canvas.rotate(90f)
        canvas.drawPath(arrowPath, arrowFillPaint)
        canvas.drawPath(arrowPath, arrowStrokePaint)
        canvas.restore()

        //Arrow for down
        canvas.save()
        canvas.translate(cx, arrowOffset + cy)
        arrowFillPaint.color = downColor
        if (pressedDirection == Direction.Down) {
            canvas.scale(pressedScale, pressedScale, 0f, arrowOffset)
            arrowFillPaint.color = pressedColor
        }
        canvas.rotate(180f)
        canvas.drawPath(arrowPath, arrowFillPaint)
        canvas.drawPath(arrowPath, arrowStrokePaint)
        canvas.restore()

        //Arrow for left
        canvas.save()
        canvas.translate(cx - arrowOffset, cy)
        arrowFillPaint.color = downColor
        if (pressedDirection == Direction.Left) {
            canvas.scale(pressedScale, pressedScale, -arrowOffset, 0f)
            arrowFillPaint.color = pressedColor
        }
        canvas.rotate(270f)
        canvas.drawPath(arrowPath, arrowFillPaint)
        canvas.drawPath(arrowPath, arrowStrokePaint)
        canvas.restore()

        // setup the hit (touch) rectangles
        upHitRect.set(0f, 0f, arrowInset * 2, arrowInset * 2)
        // Each hit rectangle is a square of side 2 * arrowInset. For a 200 px side, up spans x
        // 60..140 and y 0..80, and down spans y 120..200; right spans x 120..200 and left x 0..80,
        // both at y 60..140. They are refreshed on every draw, so touches before the first draw
        // hit empty rectangles and match nothing.
        upHitRect.offsetTo(cx - arrowInset, cy - halfSize)

        downHitRect.set(0f, 0f, arrowInset * 2, arrowInset * 2)
        downHitRect.offsetTo(cx - arrowInset, halfSize - 2 * arrowInset + cy)

        rightHitRect.set(0f, 0f, 2 * arrowInset, arrowInset * 2)
        rightHitRect.offsetTo(halfSize - 2 * arrowInset + cx, cy - arrowInset)

        leftHitRect.set(0f, 0f, 2 * arrowInset, 2 * arrowInset)
        leftHitRect.offsetTo(cx - halfSize, cy - arrowInset)
    }

    private val touchPoint = FloatPoint()
    /**
     * Returns the shared touchPoint set to the given arrow's center, so the next call overwrites
     * the result.
     */
    private fun arrowPointFor(hitDir: Direction): FloatPoint {
        when (hitDir) {
            Direction.Up -> touchPoint.setXY(centerX, centerY - arrowOffset)
            Direction.Down -> touchPoint.setXY(centerX, centerY + arrowOffset)
            Direction.Left -> touchPoint.setXY(centerX - arrowOffset, centerY)
            Direction.Right -> touchPoint.setXY(centerX + arrowOffset, centerY)
        }
        return touchPoint
    }

    private fun buildArrowPath(width: Float) {
        this.viewSize = width
        halfSize = viewSize.div(2)
        arrowInset = viewSize * 0.2f
        arrowOffset = halfSize - arrowInset

        val maxY = arrowInset
        val angle = 120f
        val angleOffset = angle / 2f

        // Three points at the same radius arrowInset, spaced 120 degrees apart, joined into a
        // closed triangle.
        val point = PointF()
        with(arrowPath) {
            reset()
            // triangle corners at 180, 300 and 420 degrees
            triangleHelper.polarToPoint(120f + angleOffset, maxY, point)
            moveTo(point.x, point.y)
            triangleHelper.polarToPoint(120f + angleOffset + angle, maxY, point)
            lineTo(point.x, point.y)
            triangleHelper.polarToPoint(120f + angleOffset + 2 * angle, maxY, point)
            lineTo(point.x, point.y)
            close()
        }
    }

    private fun directionAt(x: Float, y: Float): Direction? {
        // Up and Down are tested first, so they win every overlap with Left or Right. For a 200 px
        // side, up and left share x 60..80 and y 60..80, where a touch counts as Up.
        return when {
            upHitRect.contains(x, y) -> Direction.Up
            downHitRect.contains(x, y) -> Direction.Down
            leftHitRect.contains(x, y) -> Direction.Left
            rightHitRect.contains(x, y) -> Direction.Right
            else -> null
        }
    }

    private fun startPulse(p: FloatPoint) {
        pulseActive = true
        // Clearing the pressed direction returns the arrow to its normal size and color on the
        // next frame.
        pressedDirection = null

        touchX = p.x
        touchY = p.y
        pulseRadius = pulseEndRadius
        // The radius runs from pulseEndRadius to pulseStartRadius over 250 ms. Each frame sets
        // pulseRadius and invalidates, and the end listener turns the pulse off.
        ValueAnimator.ofFloat(pulseRadius, pulseStartRadius).apply {
            interpolator = pulseInterpolator
            duration = pulseDurationMillis
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    setPulseActive(this@OnScreenCursorsView, false)
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            addUpdateListener {
                onPulseUpdate(this@OnScreenCursorsView, it)
            }
        }.start()
    }

    /**
     * Overrides draw rather than onDraw: the arrows go on top of what super.draw produces, and the
     * pulse circle goes on top of the arrows.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawArrows(canvas, centerX, centerY)
        if (pulseActive) {
            canvas.drawCircle(touchX, touchY, pulseRadius, pulsePaint)
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
        val min = min(newWidth, newHeight).toFloat()
        // Both center coordinates come from the smaller side, so on a 300x200 view the arrows sit
        // in the left 200x200 square, centered at (100, 100).
        centerX = min / 2f
        centerY = centerX
        buildArrowPath(min)
        pulseStartRadius = min / 6f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The listener fires on press, not release. ACTION_MOVE is not handled, so sliding
                // the finger keeps the first arrow highlighted.
                pressedDirection = directionAt(x, y)
                if (pressedDirection != null) {
                    listener?.onDirectionPressed(pressedDirection!!)
                    pendingTouch = true
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (pendingTouch) {
                    pendingTouch = false
                    pressedDirection?.also {
                        // The pulse starts at the arrow's center point, not at the finger.
                        startPulse(arrowPointFor(it))
                    }
                }
                pressedDirection = null
            }
            MotionEvent.ACTION_CANCEL -> pressedDirection = null
        }
        // Returning true for every event keeps the gesture's later events, including ACTION_UP,
        // coming to this view.
        return true
    }

    companion object {
        /**
         * Static helpers that reach the view's private pulse fields from the animator listeners.
         * animatedValue is a Float because the animator is built with ofFloat.
         */
        private fun onPulseUpdate(view: OnScreenCursorsView, animation: ValueAnimator) {
            view.pulseRadius = animation.animatedValue as Float
            view.invalidate()
        }

        private fun setPulseActive(view: OnScreenCursorsView, active: Boolean) {
            view.pulseActive = active
        }
    }

}
