package R

import android.content.Context
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.manager.ShapeStore
import app.geo.features.FeatureCollection

/**
 * Holds the current [FeatureCollection] state and the registered [Listener]s.
 *
 * @param context the active [Context]
 */
class OverlayManager private constructor(
    context: Context
) {

    /** The shape store instance. */
    private val manager = ShapeStore.getInstance(context)

    /** The current [FeatureCollection], if any. */
    var state: FeatureCollection? = null
        private set

    /** Keeps all the registered [Listener]*/
    private val listeners = mutableListOf<Listener>()

    /**
     * Registers one [Listener].
     *
     * @param listener the new [Listener] to register.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Unregisters the [Listener].
     *
     * @param listener the [Listener] to remove.
     */
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    companion object : LazyHolder<Context, OverlayManager>(::OverlayManager)

    /**
     * A listener that can be registered at the [OverlayManager].
     */
    interface Listener
}
