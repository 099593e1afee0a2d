/*
 * Draws a palette of colors as a grid of square cells: three per row while the view is at least as
 * tall as wide, and three per column when it is wider. The palette index runs row by row in the
 * first case and column by column in the second. The palette comes from the layout attribute or
 * from setColorPalette. onSizeChanged derives the grid size, cell size and centring offsets that
 * onDraw and onTouchEvent then use, and it applies any selection that was requested earlier and
 * parked in pendingIndex. Tapping a cell selects it and reports its color to colorSelectListener,
 * and the selected cell survives instance-state saving, transposed if the orientation changed.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import colorpicker.ColorSelectListener
import app.util.AppLog
import app.util.ColorUtils2
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.DrawableRes
import kotlin.math.min
import com.miberen.mapapp.R.array as ArrayRes
import com.miberen.mapapp.R.color as ColorRes

class ColorPaletteView (context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Chooses how onDraw paints each cell: Rectangles fills the whole cell, while Circles draws an
     * inscribed disc with an accent ring and is the only mode that draws the default-color dot.
     */
    enum class DisplayMode { Rectangles, Circles }
    private val cellPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }
    /**
     * onDraw replaces its color with the complement of the cell beneath it, so the color set here
     * is only a starting value.
     */
    private val selectionPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#ccffffff")
        strokeWidth = resources.getDimension(DimenRes.selectionStrokeWidth)
        isAntiAlias = true
    }
    private val borderPaint =  Paint().apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, ColorRes.accent)
        strokeWidth = resources.getDimension(DimenRes.borderWidth)
        isAntiAlias = true
    }

    /**
     * Fills the small dot on each cell whose color equals defaultColor.
     */
    private val markPaint = Paint().apply {
        color = ContextCompat.getColor(context, ColorRes.accent)
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    /**
     * Space between neighbouring cells; cellSize reserves (n + 2) gaps per axis, so a margin
     * remains around the grid.
     */
    private val cellGap: Float
    /**
     * Null until a palette loads; while null, onDraw draws nothing and colorAt and selectedColor
     * give white.
     */
    private var colors: IntArray? = null
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f
    private var columns: Int = 0
    private var rows: Int = 0
    private var cellSize: Float = 0f
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    /**
     * -1 in either selectedRow or selectedCol means nothing is selected.
     */
    private var selectedRow: Int = -1
    private var selectedCol: Int = -1
    // 0 while the view is at least as tall as wide, 1 when it is wider than tall
    private var orientation: Int = 0
    /**
     * Set only by setSelectedColor when the color is found; in Circles mode the selection ring is
     * drawn only while this is true.
     */
    private var hasSelectedColor = false
    /**
     * May be null, in which case no icon is drawn over the selection.
     */
    private val selectionIcon = ContextCompat.getDrawable(context, DrawableRes.selectionIcon)
    /**
     * Reused for every cell, so onDraw allocates no rectangles per cell.
     */
    private val cellRect = RectF()
    /**
     * Palette index waiting for the first layout; -1 means none.
     */
    private var pendingIndex: Int = -1
    private var hasDefaultColor = false

    var displayMode = DisplayMode.Rectangles
    /**
     * This listener is going to get notified if a new selection happens.
     */
    var colorSelectListener: ColorSelectListener? = null

    /** The passed color will as the default/origin color. The color will be visually marked. **/
    var defaultColor: Int = 0
        set(value) {
            // Lets onDraw tell an assigned default, even 0, from the initial 0 that was never set.
            hasDefaultColor = true
            field = value
        }

    init {
        cellGap = resources.getDimension(DimenRes.cellGap)

        selectedCol = -1
        selectedRow = -1
        pendingIndex = -1
        attrs?.let {
            loadPaletteAttribute(it)
        }

        val iconSize = resources.getDimensionPixelSize(DimenRes.iconSize)
        // The bounds are centred on the origin, so drawSelectionIcon only has to translate the
        // canvas to the cell centre.
        selectionIcon?.setBounds(-iconSize, -iconSize, iconSize, iconSize)
    }

    /**
     * save and restore confine the translation to this icon, so later cells are drawn at their own
     * positions.
     */
    private fun drawSelectionIcon(c: Canvas, cx: Float, cy: Float) {
        selectionIcon?.let {
            c.save()
            c.translate(cx, cy)
            it.draw(c)
            c.restore()
        }
    }

    /**
     * Maps a grid cell to a palette index, with three cells per row in portrait (row 2, col 1
     * gives 7) and three per column in landscape (col 2, row 1 gives 7); an index outside the
     * palette yields white.
     */
    private fun colorAt(row: Int, col: Int): Int {
        val palette = colors ?: return Color.WHITE
        val idx = if (orientation == 0) {
            (row * 3 + col)
        } else {
            (col * 3 + row)
        }
        return if (idx in palette.indices) palette[idx] else Color.WHITE
    }

    /**
     * Reads the array reference from attribute colorpalette in the given namespace and falls back
     * to ArrayRes.colorPalette when the attribute is absent; if loading throws, the error is
     * logged and colors stays as it was.
     */
    private fun loadPaletteAttribute(attrs: AttributeSet) {
        try {
            val resId = attrs.getAttributeResourceValue(
                "http://miberen.com",
                "colorpalette",
                ArrayRes.colorPalette
            )
            colors = resources.getIntArray(resId)
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
    }

    /**
     * Treats col as a palette index and inverts colorAt: index 7 gives row 2, col 1 in portrait
     * and col 2, row 1 in landscape. Before the first layout the index is only parked in
     * pendingIndex, and -1 leaves the current selection as it is.
     */
    private fun setSelectedColorFromIndex(col: Int) {
        if (columns == 0 || rows == 0) {
            pendingIndex = col
            return
        }
        if (col != -1) {
            if (orientation == 0) {
                // min keeps the cell inside the grid when the palette length is not a multiple of
                // three and the index falls among the leftover entries.
                selectedCol = min(col % columns, columns - 1)
                selectedRow = min(col / columns, rows - 1)
            } else {
                selectedCol = min(col / rows, columns -1)
                selectedRow = min(col % rows, rows -1)
            }
            postInvalidate()
        }
    }

    /**
     * White when nothing is selected; otherwise the palette color under the selected cell.
     */
    val selectedColor: Int
        get() = if (selectedCol == -1 || selectedRow == -1) Color.WHITE else colorAt(
            selectedRow, selectedCol
        )

    /**
     * Set the index for the color to be selected.
     */
    fun setSelectedColor(color: Int) {
        val palette = colors ?: return
        val index = palette.indexOfFirst { color == it }
        // An unknown color yields -1, so the selection and hasSelectedColor stay as they were,
        // although before layout this clears any pending index.
        if (index != -1) hasSelectedColor = true
        setSelectedColorFromIndex(index)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.viewWidth = w.toFloat()
        this.viewHeight = h.toFloat()

        orientation = if (w > h) {
            1
        } else {
            0
        }

        // The palette length divided by three gives the other dimension, so leftover entries
        // beyond a multiple of three get no cell.
        var numColors = colors?.size ?: 0
        if (orientation == 0){
            columns = 3
            rows = numColors / 3
        } else {
            rows = 3
            columns = numColors / 3
        }

        // Largest square that fits both axes. With width 330, height 600, gap 10 and 12 colors in
        // portrait (3 columns, 4 rows): (330 - 50) / 3 = 93.3 and (600 - 60) / 4 = 135, so cells
        // are 93.3.
        cellSize = min((viewWidth - (columns + 2) * cellGap) / columns, (viewHeight - (rows + 2) * cellGap) / rows)
        // Centres the grid; continuing the example, offsetX = (330 - 300) / 2 = 15 and offsetY =
        // (600 - 403.3) / 2 = 98.3.
        offsetX = (viewWidth - (columns * cellSize + (columns - 1) * cellGap)) / 2f
        offsetY = (viewHeight - (rows * cellSize + (rows - 1) * cellGap)) / 2f

        // pendingIndex is not cleared afterwards, so it is applied again on each later size
        // change.
        if (pendingIndex != -1) {
            setSelectedColorFromIndex(pendingIndex)
        }
    }


    /**
     * Stores the selection only when one exists and the superclass returned state; otherwise the
     * superclass state passes through.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        return if (superState == null || selectedCol == -1 || selectedRow == -1) {
            superState
        } else {
            val ss = SavedState(superState)
            ss.selectedCol = selectedCol
            ss.selectedRow = selectedRow
            // Saved so that a restore under the other orientation can transpose the cell.
            ss.orientation = orientation
            ss
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        if (state.selectedCol != -1 && state.selectedRow != -1) {
            // orientation holds whatever the latest onSizeChanged set, or 0 before any. When it
            // differs, row and column swap: portrait row 2, col 1 becomes landscape col 2, row 1,
            // the same index 7.
            if (orientation == state.orientation) {
                selectedCol = state.selectedCol
                selectedRow = state.selectedRow
            } else {
                selectedCol = state.selectedRow
                selectedRow = state.selectedCol
            }
            // A restore counts as a selection, so the listener receives the restored color.
            colorSelectListener?.onColorSelected(selectedColor)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for ACTION_DOWN and moves keeps the gesture coming to this view, so the
        // ACTION_UP that selects is delivered.
        if (event.action != MotionEvent.ACTION_UP) return true

        // Each stride of cellSize + cellGap is one column, so a tap in a gap selects the cell to
        // its left; in the example, x = 130 gives 115 / 103.3 = 1.1, which is column 1. toInt
        // truncates toward zero, so a tap less than one stride left of the grid still lands in
        // column 0.
        val tappedCol = ((event.x - offsetX) / (cellSize + cellGap)).toInt()
        // Taps outside the grid return false and change nothing.
        if (tappedCol < 0 || tappedCol >= columns) return false
        val tappedRow = ((event.y - offsetY) / (cellSize + cellGap)).toInt()
        if (tappedRow < 0 || tappedRow >= rows) return false

        val clr = colorAt(tappedRow, tappedCol)
        selectedCol = tappedCol
        selectedRow = tappedRow
        invalidate()

        colorSelectListener?.onColorSelected(clr)
        return true
    }

    /**
     * Sets its own size only in the two AT_MOST height cases below; every other combination of
     * modes falls through to View's default measuring.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wspec = MeasureSpec.getMode(widthMeasureSpec)
        val hspec = MeasureSpec.getMode(heightMeasureSpec)
        val wsize = MeasureSpec.getSize(widthMeasureSpec)
        val hsize = MeasureSpec.getSize(heightMeasureSpec)

        val numColors = colors?.size ?: 0

        val rows: Int
        val cols: Int
        // Orientation here comes from the offered sizes, not from the final size that
        // onSizeChanged later receives.
        val isLandscape = wsize > hsize
        if (!isLandscape) {
            rows = 3
            cols = numColors / 3
        } else {
            rows = numColors / 3
            cols = 3
        }

        if (wspec == MeasureSpec.EXACTLY && hspec == MeasureSpec.AT_MOST) {
            // Takes the width left after rows + 2 gaps, divides it by rows to get a cell size, and
            // uses cols cells plus cols gaps as the height; this height is kept only if it is
            // below hsize.
            val scaleH = (wsize - (rows + 2) * cellGap) / rows * cols + cols * cellGap
            if (scaleH < hsize) {
                setMeasuredDimension(wsize, scaleH.toInt())
                return
            }

        } else if (wspec == MeasureSpec.AT_MOST && hspec == MeasureSpec.AT_MOST) {
            // When rows * wsize > cols * hsize, the width is cut to 75 percent and the height is
            // derived from it; otherwise the height is cut and the width is derived.
            if (rows * wsize > cols * hsize) {
                val newWidth = (wsize * 0.75f).toInt()
                val scaleH = (newWidth - (rows + 2) * cellGap) / rows * cols + cols * cellGap
                setMeasuredDimension(newWidth, scaleH.toInt())
                return
            } else {
                val newHeight = (hsize * 0.75f).toInt()
                val scaleV = (newHeight - (cols + 2) * cellGap) / cols * rows + rows * cellGap
                setMeasuredDimension(scaleV.toInt(), newHeight)
                return
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Walks rows, then columns, coloring each cell through colorAt, and marks the selected cell
     * with the complement of its color and the selection icon.
     */
    override fun onDraw(c: Canvas) {
        val palette = colors ?: return

        val numColors = palette.size

        var i = 0
        for (row in 0 until rows) {
            for (col in 0 until columns) {
                if (i > numColors) return
                val left = offsetX + col * (cellSize) + col * cellGap
                val top = offsetY + row * (cellSize) + row * cellGap
                val right = left + cellSize
                val bottom = top + cellSize
                cellRect.set(left, top, right, bottom)

                val cellColor = colorAt(row, col)
                cellPaint.color =  cellColor

                when (displayMode) {
                    DisplayMode.Rectangles -> {
                        c.drawRect(cellRect, cellPaint)
                        if (selectedCol == col && selectedRow == row) {
                            selectionPaint.color = ColorUtils2.complementaryColor(cellPaint.color)
                            c.drawRect(cellRect, selectionPaint)
                            drawSelectionIcon(c, cellRect.centerX(), cellRect.centerY())
                        }
                    }
                    DisplayMode.Circles -> {
                        val radius = cellSize / 2f
                        val cx = cellRect.centerX()
                        val cy = cellRect.centerY()
                        c.drawCircle(cx, cy, radius, cellPaint)
                        // The ring is inset by its own stroke width so that it sits inside the
                        // disc.
                        c.drawCircle(cx, cy, radius - borderPaint.strokeWidth, borderPaint)

                        // Selection outranks the default mark, so a selected cell holding the
                        // default color shows only the selection.
                        if (hasSelectedColor && selectedCol == col && selectedRow == row) {
                            selectionPaint.color = ColorUtils2.complementaryColor(cellPaint.color)
                            c.drawCircle(cx, cy, radius - selectionPaint.strokeWidth, selectionPaint)
                            drawSelectionIcon(c, cx, cy)
                        } else if (hasDefaultColor && cellColor == defaultColor) {
                            // A dot one ninth of the radius marks every cell that has the default
                            // color.
                            c.drawCircle(cx, cy, radius / 9f, markPaint)
                        }
                    }
                }

                i++
            }
        }
    }


/**
 * Set the color palette to use for rendering.
 */
fun setColorPalette(intArrayResId: Int) {
    // Replaces only the palette; rows, columns and cell size are recomputed from it at the next
    // onSizeChanged, and no redraw is requested here.
    colors = resources.getIntArray(intArrayResId)
}

    /**
     * Parcelable holder for the selected cell and the orientation it was saved in; -1 marks fields
     * that are unset.
     */
    private class SavedState : BaseSavedState {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState = SavedState(source)
                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }

        var selectedCol: Int = -1
        var selectedRow: Int = -1
        var orientation: Int = -1

        constructor(superState: Parcelable) : super(superState)

        /**
         * Reads the fields in the same order that writeToParcel writes them, after the superclass
         * part; changing one order without the other misreads the parcel.
         */
        private constructor(de: Parcel) : super(de) {
            selectedCol = de.readInt()
            selectedRow = de.readInt()
            orientation = de.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(selectedCol)
            out.writeInt(selectedRow)
            out.writeInt(orientation)
        }
    }
}
