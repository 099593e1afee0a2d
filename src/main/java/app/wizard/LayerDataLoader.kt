package app.wizard

import android.content.Context
import app.geo.features.FeatureCollection
import com.miberen.mapapp.manager.ShapeStore
import app.jpc.ui.MapConfig
import kotlinx.coroutines.CoroutineScope

/** Looks up the shape store data for the given feature collection. **/
internal class LayerDataLoader(
    private val context: Context,
    private val layer: FeatureCollection
) : suspend (CoroutineScope) -> MapConfig {

    /**
     * As a suspend (CoroutineScope) -> MapConfig function object, an instance can be passed
     * wherever such a block is expected.
     */
    override suspend fun invoke(scope: CoroutineScope): MapConfig {
        return ShapeStore.mapConfigFor(context, layer)
    }
}
