package com.miberen.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.model.IRouteTurnInstruction
import route.turn.draw.TurnInstructionRenderer

/**
 * The turn sign of a route instruction (the instruction list's rows and the selected instruction of the
 * instruction screen), drawn by [TurnInstructionRenderer].
 */
class RouteSignView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val renderer = TurnInstructionRenderer(ctx)

    var turnInstruction: IRouteTurnInstruction? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        renderer.setSize(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        turnInstruction?.let { renderer.drawInstruction(canvas, it) }
    }
}
