package app.util

/**
 * Walk a square spiral from the center outwards.
 *
 * The walk starts at 0,0 and goes clockwise or counter clockwise. Moving left or up decreases
 * the x or y coordinate, moving right or down increases it.
 */
class SpiralWalker {

    /**
     * The direction to turn the walk.
     */
    enum class Orientation2 {
        CLCK_WISE,
        COUNTER_CLCK_WISE
    }

    /**
     * Represent the heading.
     */
    enum class Direction {
        LEFT,
        UP,
        RIGHT,
        DOWN
    }

    /**
     * Current position on x axis.
     */
    var posX = 0
        private set

    /**
     * Current position on y axis.
     */
    var posY = 0
        private set

    /**
     * Number of steps taken, which is also the current cell's index in walk order.
     */
    private var stepCount = 0
    /**
     * Ring r is the border of the (2r+1)-wide square around 0,0.
     */
    private var ringIndex = 0

    /**
     * Current heading.
     */
    private var heading = Direction.LEFT

    /**
     * For ring r these hold 2r-1, 2r and 2r+1; e.g. ring 2 gives 3, 4 and 5.
     */
    private var innerRadius = 0
    private var sideWidth = 0
    private var outerRadius = 0

    /**
     * Current orientation the spiral is walked.
     */
    private var orientation = Orientation2.CLCK_WISE

    /**
     * Change of direction based on the set orientation.
     */
    private lateinit var turnOrder: Array<Direction>

    init {
        setOrientation(orientation)
    }

    /**
     * Finished flag, cleared by [reset].
     */
    var isFinished = false
        private set

    /**
     * Has the top edge been hit?
     */
    var isHitTop = false

    /**
     * Has the left edge been hit?
     */
    var isHitLeft = false

    /**
     * Has the right edge been hit?
     */
    var isHitRight = false

    /**
     * Has the bottom edge been hit?
     */
    var isHitBottom = false

    private fun ringCellCount(ring: Int): Int {
        // (2r+1)² - (2r-1)² = 8r cells per ring; ring 0 is the single start cell.
        return if (ring == 0) 1 else ringSideLength(ring) * ringSideLength(ring) - ringSideLength(ring - 1) * ringSideLength(ring - 1)
    }

    private fun ringSideLength(ring: Int): Int {
        return ring * 2 + 1
    }

    /**
     * Steps 0, 1-8 and 9-24 fall in rings 0, 1 and 2: the first ring whose running count exceeds
     * step.
     */
    private fun ringForStep(step: Int): Int {
        var ring = 0
        var cnt = 0
        while (true) {
            cnt += ringCellCount(ring)
            if (cnt > step) break
            ring++
        }

        return ring
    }

    private fun offsetInRing(step: Int, ring: Int): Int {
        // Ring r is preceded by (2r-1)² steps, so ring 2 starts at step 9 with offset 0.
        return if (ring == 0) 0 else step - ringSideLength(ring - 1) * ringSideLength(ring - 1)
    }

    /**
     * Perform one step.
     * (1) update the coordinate system
     * (2) update the ring index
     * (3) update the heading when crossing a corner
     *
     * @return `true` unless all four edges have been hit.
     */
    fun step(): Boolean {
        // make the step
        when (heading) {
            SpiralWalker.Direction.LEFT -> --posX
            SpiralWalker.Direction.UP -> --posY
            SpiralWalker.Direction.RIGHT -> ++posX
            SpiralWalker.Direction.DOWN -> ++posY
        }

        // update ring status
        val prevRing = ringIndex
        ringIndex = ringForStep(++stepCount)
        if (prevRing != ringIndex) {
            innerRadius = ringSideLength(ringIndex - 1)
            outerRadius = ringSideLength(ringIndex)
            // (8r - (2r-1) - (2r+1)) / 2 = 2r, e.g. 4 for ring 2.
            sideWidth = (ringCellCount(ringIndex) - innerRadius - outerRadius) / 2
        }

        // change direction
        var side = 3 // outer side
        val offset = offsetInRing(stepCount, ringIndex)

        // Ring 2: offsets 0-2 pick turnOrder[1], 3-6 turnOrder[2], 7-10 turnOrder[3], 11-15
        // turnOrder[0]. The last of these steps enters ring 3.
        if (offset < innerRadius) {
            side = 1 // inner side
        } else if (offset < innerRadius + sideWidth) {
            side = 2 // inner perpendicular side
        } else if (offset >= innerRadius + 2 * sideWidth) {
            side = 0 // outer perpendicular side
        }

        // Chosen for the next call; the move above always used the previous heading.
        heading = turnOrder[side]

        // return status
        return !isHitLeft || !isHitRight || !isHitBottom || !isHitTop
    }

    /**
     * Reset everything except the orientation.
     */
    fun reset() {
        ringIndex = 0
        stepCount = ringIndex
        outerRadius = stepCount
        sideWidth = outerRadius
        innerRadius = sideWidth
        // innerRadius is 0 here, so this is turnOrder[0], the same first heading setOrientation
        // sets.
        heading = turnOrder[innerRadius]

        posY = 0
        posX = 0

        isFinished = false
        isHitRight = isFinished
        isHitTop = isHitRight
        isHitBottom = isHitTop
        isHitLeft = isHitBottom
    }

    /**
     * Change the orientation the spiral walk is going.
     *
     * `CLCK_WISE` means the walk goes right, down, left, up, .... and `COUNTER_CLCK_WISE` means down, right, up, left, ...
     */
    fun setOrientation(orientation: Orientation2) {
        this.orientation = orientation

        when (orientation) {
            Orientation2.CLCK_WISE -> {
                this.turnOrder = CLCK_WISE_ODER
                // Also replaces the heading of the next move, so change orientation before walking
                // or together with reset.
                this.heading = SpiralWalker.Direction.RIGHT
            }

            Orientation2.COUNTER_CLCK_WISE -> {
                this.turnOrder = COUNTER_CLCK_WISE_ODER
                this.heading = SpiralWalker.Direction.DOWN
            }
        }
    }

    companion object {
        /**
         * Index order matches side: 0 outer perpendicular, 1 inner, 2 inner perpendicular, 3
         * outer.
         */
        private val CLCK_WISE_ODER = arrayOf(SpiralWalker.Direction.RIGHT, SpiralWalker.Direction.DOWN, SpiralWalker.Direction.LEFT, SpiralWalker.Direction.UP)
        private val COUNTER_CLCK_WISE_ODER = arrayOf(SpiralWalker.Direction.DOWN, SpiralWalker.Direction.RIGHT, SpiralWalker.Direction.UP, SpiralWalker.Direction.LEFT)
    }
}
