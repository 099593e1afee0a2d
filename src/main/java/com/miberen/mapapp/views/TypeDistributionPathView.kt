/*
 * Draws a dataset as one horizontal strip of adjacent rectangles, each as wide as its entry's
 * share of the summed values. setDataset stores the entries and their total. Colors come from
 * styleByTag, which setEntryStyles fills; unknown tags get a random opaque color that is then
 * cached there.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResources2

class TypeDistributionPathView : View {

    constructor(ctx: Context, attributeSet: AttributeSet) : super(ctx, attributeSet)

    private var width: Float = 0f
    private var height: Float = 0f

    private var total: Float = 0f
    private var dataset: List<Entry>? = null

    private val fillPaint: Paint
    private var entryStyles: List<EntryStyle>? = null
    /**
     * Tag-to-color map shared by explicit styles and random fallbacks. Its entries persist across
     * later datasets, and setEntryStyles overwrites any cached random color for the same tag.
     */
    private val styleByTag = HashMap<String, Int>()

    init {
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = ContextCompat.getColor(context, AppResources2.ColorRes.type_distribution_default)
        }
    }


    private fun colorFor(entry : Entry) : Int{
        // A random 24-bit RGB value ORed with Color.BLACK gets full alpha, and caching it keeps
        // the tag's color the same on every redraw.
        return if (styleByTag.containsKey(entry.tag)) styleByTag[entry.tag]!!
        else
            ((Math.random() * 0x00FFFFFF).toInt() or Color.BLACK).also { styleByTag[entry.tag] = it }
    }

    private fun scaleToWidth(d: Float): Float = d.div(total).times(width)

    fun setDataset(dataset: List<Entry>, entryStyles: List<EntryStyle>?) {
        this.total = dataset.fold(0f, { acc: Float, entry: Entry -> acc + entry.value })
        this.dataset = dataset
        if (null != entryStyles) {
            setEntryStyles(entryStyles)
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dataset?.also { d ->
            var x = 0f
            var leftX: Float
            // The fold carries the running sum: with values 1 and 3, total 4 and width 400, the
            // rectangles span 0..100 and 100..400.
            d.fold(0f) { acc: Float, entry: Entry ->
                leftX = acc
                x = leftX + entry.value
                fillPaint.color = colorFor(entry)
                canvas.drawRect(scaleToWidth(leftX), 0f, scaleToWidth(x), height, fillPaint)
                x
            }

        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)

        this.width = newWidth.toFloat()
        this.height = this.width
    }

    fun setEntryStyles(entryStyles: List<EntryStyle>) {
        this.entryStyles = entryStyles
        entryStyles.forEach {
            styleByTag[it.tag] = it.color
        }
    }

    abstract class Entry {
        abstract val tag: String
        abstract val value: Float
    }

    class EntryStyle(val tag: String, val color: Int)

}
