/*
 * Loads an item's features off the main thread, builds its map configuration marked as selected,
 * and publishes both to the view model's LiveData. If the load returns null, nothing is published.
 */
package R

import android.content.Context
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.manager.ShapeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadItemContinuation(
    private val ctx: Context,
    private val viewModel: ShapeListViewModel,
    private val item: TimedLocationItem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only the load runs on the IO dispatcher. The code after it resumes in the caller's
        // context, which must be the main thread for the LiveData value assignments.
        withContext(Dispatchers.IO) {
            viewModel.shapeManager.loadFeatures(ctx, item.id)
        }?.let { shape ->
            val mapConfig = ShapeStore.mapConfigFor(ctx, shape)

            // Selected is set before the values are published, so observers never see this config
            // unselected.
            mapConfig.selected = true

            viewModel.currentFeatures.value = shape
            viewModel.currentMapConfig.value = mapConfig
        }
    }
}
