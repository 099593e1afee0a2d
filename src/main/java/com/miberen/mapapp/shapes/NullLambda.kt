package com.miberen.mapapp.shapes

/**
 * Returns null for every item.
 *
 */
object NullLambda : (Any?) -> Nothing? {
    /**
     * The Nothing? return type makes null the only possible result.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
