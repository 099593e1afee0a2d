package layout

import android.view.ViewGroup

/** The size specs of a [LayoutElement]: as the views' layout params (0 = share by weight). */
object MeasureSpec {
    const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
}
