package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.dimen as Dimens

/**
 * Custom view which intercepts touch events and shows a sequence of hints. A hint with a focus
 * rect is drawn over a partially transparent overlay which leaves the focused element uncovered.
 * Each touch moves on to the next hint.
 */

class TutorialView(
    ctx: Context,
    attrs: AttributeSet
) : View(ctx, attrs) {

    interface TutorialCallback {
        /** Called when the last hint is dismissed. */
        fun onFinished()
    }

    abstract class TutorialStyle(
        /** The color of the overlay around the focused element. */
        private val backgroundColor: Int, /** The background color of the hint bubble. */
        private val bubbleColor: Int, /** The color to use for the text messages */
        private val textColor: Int,
        /** The size for the text messages. */
        private val textSize: Float
    ) {
        fun getBubbleColor(): Int {
            return bubbleColor
        }

        fun getBackgroundColor(): Int {
            return backgroundColor
        }

        fun getTextColor(): Int {
            return textColor
        }

        fun getTextSize(): Float {
            return textSize
        }
    }

    /**
     * Default config for the tutorial view.
     */
    class DefaultTutorialStyle(ctx: Context) : TutorialStyle(
        ContextCompat.getColor(ctx, ColorIds.tutorialBackground),
        ContextCompat.getColor(ctx, ColorIds.tutorialBubble),
        ContextCompat.getColor(ctx, ColorIds.tutorialText),
        ctx.resources.getDimension(DimenRes.tutorialTextSize)
    )


    /**
     * Defines a hint to be displayed in the TutorialView.
     *
     */
    class Hint : Parcelable {
        /** the message to display. */
        val message: String
        /** whether a focus rect is set; an arrow then points from the bubble to it. */
        val isFocused: Boolean
        /** a position hint for the text bubble. Only used if a focus rect is set.
         * 1 places the bubble left of the focused element, 2 or 3 above or below it.
         * Default value is 0.  */
        val position: Int
        /** the rect of the element to focus (e.g. a button). May be null. */
        val focusRect: RectF?

        /**
         * Creates a hint.
         *
         * @param msg    the hint message.
         * @param focusRect A rect with the coordinates of the element to focus. Pass 'null' for
         * only a text bubble in the center of the screen on a plain background.
         * @param pos    the position hint for the text bubble.
         */
        constructor(msg: String, focusRect: RectF? = null, pos: Int = 0) {
            message = msg
            isFocused = focusRect != null
            position = pos
            this.focusRect = focusRect
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other corrupts every later field.
         */
        private constructor(`in`: Parcel) {
            message = `in`.readString() ?: ""
            isFocused = `in`.readInt() > 0
            position = `in`.readInt()
            // Null here when the hint had no focus rect.
            val pl: Parcelable? = `in`.readParcelable(Hint::class.java.classLoader)
            focusRect = pl as RectF?
        }

        /**
         * Optional hook which is called when the hint becomes the current one, before it is drawn.
         */
        fun onPrepare() {
        }

        /**
         * Optional hook which is called when the hint is dismissed.
         */
        fun onDismiss() {
        }

        /**
         * Optional hook which is called after the hint became the current one and a redraw was requested.
         */
        fun onActivate() {
        }

        /**
         * Keep this order in sync with the Parcel constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(message)
            dest.writeInt(if (isFocused) 1 else 0)
            dest.writeInt(position)
            dest.writeParcelable(focusRect, 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Hint> {

            override fun createFromParcel(`in`: Parcel): Hint {
                return Hint(`in`)
            }

            override fun newArray(size: Int): Array<Hint?> {
                return arrayOfNulls(size)
            }
        }
    }

    private var viewWidth = 0f

    private var viewHeight = 0f

    private var centerX = 0f

    private var centerY = 0f
    private val screenLocation = IntArray(2)
    private val textPaint: TextPaint = TextPaint().apply {
        isAntiAlias = true
    }

    private val bubblePaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(Dimens.bubbleStrokeWidth)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val overlayPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val arrowPath = Path()

    private val padding = ctx.resources.getDimensionPixelSize(DimenRes.tutorialPadding)
    private val arrowSize = ctx.resources.getDimension(DimenRes.tutorialArrowSize)
    private val bubbleGap = ctx.resources.getDimension(DimenRes.tutorialBubbleGap)
    private val maxTextWidth = ctx.resources.getDimensionPixelSize(DimenRes.tutorialMaxTextWidth)
    private val cornerRadius = ctx.resources.getDimension(DimenRes.tutorialCornerRadius)

    private var hints: List<Hint>? = null
    private var hintIndex = 0
    private var currentHint: Hint? = null
    private var callback: TutorialCallback? = null
    private var style: TutorialStyle? = null
    private var ready: Boolean = false

    /**
     * Touches before this call get default View handling, because ready is still false.
     */
    fun start(hints: ArrayList<Hint>, config: TutorialStyle, callback: TutorialCallback) {
        this.hints = hints
        this.style = config
        this.callback = callback

        textPaint.textSize = config.getTextSize()
        textPaint.color = config.getTextColor()
        bubblePaint.color = config.getBubbleColor()
        overlayPaint.color = config.getBackgroundColor()
        ready = true
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until start() has supplied hints.
        val hint = hints?.get(hintIndex) ?: return

        if (hint.focusRect != null) {
            drawOverlay(canvas, hint.focusRect!!)
        } else {
            style?.let { canvas.drawColor(it.getBackgroundColor()) }
        }

        drawHint(canvas, hint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The screen offset is only refreshed here, so it goes stale if the view moves without
        // changing size.
        getLocationOnScreen(screenLocation)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerX = viewWidth / 2
        centerY = viewHeight / 2
    }

    /**
     * Every event is consumed once started, so nothing underneath gets touches. Only ACTION_UP
     * advances, which means a full tap is needed per hint.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!ready) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val hintCount = hints!!.size
                // On the last hint the index stays put and each further tap calls onFinished
                // again. With an empty list the first tap finishes at once.
                if (hintIndex < hintCount - 1) {
                    currentHint?.onDismiss()
                    var activity: Hint? = null
                    hintIndex++
                    if (hintIndex < hintCount) {
                        activity = hints!![hintIndex]
                    }
                    activity?.onPrepare()
                    // This only schedules the redraw, so onActivate runs before the new hint is
                    // actually drawn.
                    postInvalidate()
                    activity?.onActivate()
                    currentHint = activity
                } else {
                    callback!!.onFinished()
                }
                return true
            }
        }
        return true
    }

    private fun drawHint(canvas: Canvas, activity: Hint) {
        if (activity.focusRect != null) {
            if ((activity.position == 3) || (activity.position == 2)) {
                drawVerticalHint(canvas, activity)
            } else {
                drawSideHint(canvas, activity)
            }
        } else { // no focus
            val textWidth = getTextWidth()
            // Centers the bubble: with width 1080 and text width 712, left = 540 - 356 = 184.
            val left = centerX - (textWidth shr 1)
            // Unfocused hints sit a third of the way down the view.
            val top = viewHeight * 0.33f
            drawTextBubble(canvas, activity.message, left, top, textWidth)
        }
    }

    /**
     * Two thirds of the view width, capped at maxTextWidth. A 1080 px view gives 712 px if that is
     * under the cap.
     */
    private fun getTextWidth(): Int {
        val v = (viewWidth * 0.66f).toInt()
        return if (v > maxTextWidth) maxTextWidth else v
    }

    private fun drawTextBubble(canvas: Canvas, text: String, poLeft: Float, poTop: Float, textWidth: Int) {
        var left = poLeft
        var top = poTop
        canvas.save()
        val layout =
            StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)
        val bubble = RectF(left, top, left + layout.width, top + layout.height)
        val arrow = arrowSize
        // The negative inset grows the bubble by arrowSize on every side, giving the text a
        // margin. A 400x100 layout becomes (400+2a)x(100+2a).
        bubble.inset(-arrow, -arrow)
        canvas.drawRoundRect(bubble, cornerRadius, cornerRadius, bubblePaint)

        canvas.translate(left, top)
        layout.draw(canvas)

        canvas.restore()
    }

    private fun drawSideHint(canvas: Canvas, hint: Hint) {
        val textWidth = getTextWidth()

        var left = 0f
        var top = 0f
        canvas.save()
        val layout = StaticLayout(
            hint.message,
            textPaint, textWidth,
            Layout.Alignment.ALIGN_CENTER,
            1f,
            1f,
            false
        )
        val bubble = RectF(left, top, layout.width.toFloat(), layout.height.toFloat())
        var arrow = arrowSize
        bubble.inset(-arrow, -arrow)
        if (hint.position == 1) {
            // Places the bubble's right edge at the focus's left edge minus bubbleGap, vertically
            // centered on the focus. The + arrowSize offsets the -arrowSize inset.
            left = hint.focusRect!!.left - bubble.width()
            left = toLocalX(left) - bubbleGap
            top = hint.focusRect!!.centerY() - bubble.height() / 2
            top = toLocalY(top) + arrowSize
        }
        canvas.translate(left, top)
        canvas.drawRoundRect(bubble, cornerRadius, cornerRadius, bubblePaint)
        layout.draw(canvas)
        canvas.restore()

        if (hint.isFocused) {
            arrowPath.reset()
            if (hint.position == 1) {
                // A triangle with its tip arrowSize to the right, at the focus's vertical center,
                // and a base 2 x arrowSize tall.
                val x = left + bubble.width() - arrowSize
                val y = toLocalY(hint.focusRect!!.centerY())
                arrowPath.moveTo(x + arrowSize, y)
                arrowPath.lineTo(x, y - arrowSize)
                arrowPath.lineTo(x, y + arrowSize)
            }
            arrowPath.close()
            canvas.drawPath(arrowPath, bubblePaint)
        }
    }

    private fun drawVerticalHint(canvas: Canvas, hint: Hint) {
        var left: Float
        var top: Float
        val textWidth = getTextWidth()
        canvas.save()
        val layout = StaticLayout(hint.message, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)
        val bubble = RectF(0f, 0f, layout.width.toFloat(), layout.height.toFloat())
        bubble.inset(-arrowSize, -arrowSize)

        // Centers the text on the focus, then clamps it inside the view's left and right edges.
        left = hint.focusRect!!.centerX() - layout.width / 2f

        //check horizontal
        if (left - arrowSize <= 0) {
            left = bubbleGap + arrowSize
        } else if (left + layout.width + arrowSize * 2 >= viewWidth - arrowSize) {
            left = viewWidth - bubbleGap - arrowSize - layout.width
        }
        var placement = Gravity.BOTTOM
        var drawArrow = true
        // Below the focus is preferred. If the bubble would overflow the bottom it goes above, and
        // if it is then too high it is pinned to the top without an arrow.
        top = hint.focusRect!!.bottom + bubbleGap
        if (top + layout.height + arrowSize * 2 >= viewHeight - arrowSize) {
            placement = Gravity.TOP
            top = hint.focusRect!!.top - layout.height - arrowSize - bubbleGap
            if (top <= arrowSize) {
                // no room above the focused element either: bubble at the top, without arrow
                drawArrow = false
                top = bubbleGap
            }
        }
        if (placement == Gravity.BOTTOM) {
            // A bubble below ends up 2 x bubbleGap from the focus, leaving room for the upward
            // arrow.
            top += bubbleGap
        }
        canvas.translate(toLocalX(left), toLocalY(top))
        canvas.drawRoundRect(bubble, cornerRadius, cornerRadius, bubblePaint)
        layout.draw(canvas)
        canvas.restore()
        if (hint.isFocused && drawArrow) {
            arrowPath.reset()
            when (placement) {
                Gravity.BOTTOM -> {
                    val x = toLocalX(hint.focusRect!!.centerX())
                    val y = toLocalY(top)
                    // The bubble's top edge after the inset is y - arrowSize, so the tip sits one
                    // arrowSize above it, pointing up at the focus.
                    arrowPath.moveTo(x, y - arrowSize - arrowSize)
                    arrowPath.lineTo(x - arrowSize, y - arrowSize)
                    arrowPath.lineTo(x + arrowSize, y - arrowSize)
                }
                Gravity.TOP -> {
                    // The tip touches the focus top; the base lies on the bubble's bottom edge,
                    // layout.height + arrowSize below its origin.
                    arrowPath.moveTo(toLocalX(hint.focusRect!!.centerX()), toLocalY(hint.focusRect!!.top))
                    arrowPath.lineTo(
                        toLocalX(hint.focusRect!!.centerX()) - arrowSize,
                        toLocalY(top) + layout.height + arrowSize
                    )
                    arrowPath.lineTo(
                        toLocalX(hint.focusRect!!.centerX()) + arrowSize,
                        toLocalY(top) + layout.height + arrowSize
                    )
                }
            }
            arrowPath.close()
            canvas.drawPath(arrowPath, bubblePaint)
        }
    }

    //add some padding
    private fun drawOverlay(canvas: Canvas, focused: RectF) {
        // The overlay is drawn as four rectangles around the padded focus rect, so the hole stays
        // uncovered. For example, a 100x50 focus with padding 8 leaves a 116x66 hole.
        val left = toLocalX(focused.left - padding)
        val top = toLocalY(focused.top - padding)
        val right = left + focused.width() + padding * 2
        val bottom = top + focused.height() + padding * 2

        // then cut out the focused element
        canvas.drawRect(0f, 0f, viewWidth, top, overlayPaint)
        canvas.drawRect(0f, bottom, viewWidth, viewHeight, overlayPaint)
        canvas.drawRect(0f, top, left, bottom, overlayPaint)
        canvas.drawRect(right, top, viewWidth, bottom, overlayPaint)
    }

    /**
     * Focus rects are in screen coordinates; subtracting the view's screen offset from
     * onSizeChanged gives view-local drawing coordinates.
     */
    private fun toLocalX(worldX: Float): Float {
        return worldX - screenLocation[0] + 0
    }

    private fun toLocalY(worldY: Float): Float {
        return worldY - screenLocation[1] + 0
    }
}
