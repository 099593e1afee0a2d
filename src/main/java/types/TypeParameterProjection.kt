/*
 * Pairs a type parameter with its in and out projections and compares the two through TrackMetrics
 * on every read.
 */
package types

import metrics.TrackMetrics
import cache.CacheUrlHelper
import types.transform.KotlinType

internal class TypeParameterProjection(
    val typeParameter: CacheUrlHelper,
    val inProjection: KotlinType,
    val outProjection: KotlinType
) {
    val areProjectionsEqual: Boolean get() = TrackMetrics.instance.areEqual(inProjection, outProjection)
}
