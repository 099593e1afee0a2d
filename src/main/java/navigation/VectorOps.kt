/*
 * Adapts BaseLayer points to PathSimplifier.Ops. The Any overloads cast their arguments and
 * delegate to the typed versions. squaredDistance uses geodesic distance, while subtract,
 * dotProduct and scale work on raw latitude and longitude values.
 */
package navigation

import app.util.GeoDistance
import app.util.PathSimplifier

/**
 * Implementation that makes the algorithm work with geographic coordinates instead of Cartesian ones
 */
class VectorOps : PathSimplifier.Ops {

    private val geodesy = GeoDistance()

    fun squaredDistance(o1: BaseLayer, o2: BaseLayer): Double {
        val g = geodesy.distanceBetween(o1, o2)
        return g * g
    }

    /**
     * Multiplies raw degree values as if they were Cartesian components.
     */
    fun dotProduct(o1: BaseLayer, o2: BaseLayer): Double {
        return o1.latitude * o2.latitude + o1.longitude * o2.longitude
    }

    fun subtract(o1: BaseLayer, o2: BaseLayer): BaseLayer {
        // Subtraction sets altitude to 0, while scale keeps the input's altitude.
        return BaseLayer(o1.latitude - o2.latitude, o1.longitude - o2.longitude, 0f)
    }

    fun scale(v: BaseLayer, factor: Double): BaseLayer {
        return BaseLayer(v.latitude * factor, v.longitude * factor, v.altitude)
    }

    override fun subtract(o1: Any, o2: Any): Any {
        // The casts throw ClassCastException for any argument that is not a BaseLayer.
        return subtract(o1 as BaseLayer, o2 as BaseLayer)
    }

    override fun dotProduct(o1: Any, o2: Any): Double {
        return dotProduct(o1 as BaseLayer, o2 as BaseLayer)
    }

    override fun scale(v: Any, factor: Double): Any {
        return scale(v as BaseLayer, factor)
    }

    override fun squaredDistance(o1: Any, o2: Any): Double {
        return squaredDistance(o1 as BaseLayer, o2 as BaseLayer)
    }
}
