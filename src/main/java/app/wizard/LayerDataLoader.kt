package app.wizard

import android.content.Context
import app.geo.features.FeatureCollection
import com.miberen.mapapp.manager.ShapeStore
import kotlinx.coroutines.CoroutineScope

/** Looks up the shape store data for the given feature collection. **/
internal class LayerDataLoader(
    private val context: Context,
    private val layer: FeatureCollection
) : suspend (CoroutineScope) -> ShapeStore.IdEquality.LayerData {

    override suspend fun invoke(scope: CoroutineScope): ShapeStore.IdEquality.LayerData {
        return ShapeStore.IdEquality.load(context, layer)
    }
}
