package draw

/**
 * The result of a hit test on a map overlay: the hit [point], its index in the overlay's list and the
 * screen position of the touch.
 */
class HitResult<T>(val point: T) {
    var index = -1
    var x = 0
    var y = 0
}
