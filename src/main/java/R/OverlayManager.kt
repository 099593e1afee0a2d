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
        // The same listener can be added twice; remove drops only the first match.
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

    /** The id in `shapes.db` of the shape held as [state], -1 for none. */
    var shapeId = -1L
        private set

    /** Loads the stored shape [id] as the current state (the style editor works on it). */
    fun show(ctx: Context, id: Long): FeatureCollection? {
        state = manager.loadFeatures(ctx, id)
        // A failed load resets the id to -1, so save() cannot write to a previously loaded shape.
        shapeId = if (state != null) id else -1L
        return state
    }

    /** Writes the current state (with the styles set on its objects) back to its shape in `shapes.db`. */
    fun save() {
        val fc = state ?: return
        // Nothing is written unless a shape was loaded successfully.
        if (shapeId != -1L) manager.updateFeatures(shapeId, fc)
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain an instance.
     */
    companion object : LazyHolder<Context, OverlayManager>(::OverlayManager) {
        fun getInstance(ctx: Context): OverlayManager = getOrCreate(ctx)
    }

    /**
     * A listener that can be registered at the [OverlayManager].
     */
    interface Listener
}
