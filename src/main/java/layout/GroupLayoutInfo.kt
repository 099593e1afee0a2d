/*
 * Carries per-child layout data for one group: whether the child is first or last, and a start
 * offset. The offset is the given element's right edge for a horizontal group or its bottom edge
 * for a vertical one, and the other axis stays 0.
 */
package layout

class GroupLayoutInfo(
    group: Container, element: LayoutElement?,
    private val first: Boolean,
    private val last: Boolean
) {
    var horizontalSpace: Int = 0
        private set
    var verticalSpace: Int = 0
        private set

    init {
        // With no element both spaces stay 0.
        if (element != null) {
            val orientation = group.orientation
            when (orientation) {
                Container.Orientation.Horizontal -> horizontalSpace = element.right
                Container.Orientation.Vertical -> verticalSpace = element.bottom
            }
        }
    }

    val isFirst: Boolean
        get() = first

    val isLast: Boolean
        get() = last
}
