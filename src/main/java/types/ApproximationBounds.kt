package types

/**
 * Immutable pair of a lower and an upper value of one type.
 */
public data class ApproximationBounds<T>(val lower: T, val upper: T)
