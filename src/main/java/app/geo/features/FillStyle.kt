package app.geo.features

/** An area feature whose fill and outline can be styled (alphas 0..1). */
interface FillStyle {
    fun setFillAlpha(alpha: Float)
    fun getFillAlpha(): Float
    fun setFillColor(color: Int)
    fun setOutlineColor(color: Int)
    fun setOutlineAlpha(outlineAlpha: Float)
    fun getOutlineAlpha(): Float
    fun setStrokeWidth(strokeWidth: Float)
}
