/*
 * Passes the given item to the view model's shape manager through updatePinned. Any effect on the
 * item is decided there.
 */
package R

import com.miberen.mapapp.TimedLocationItem
import kotlinx.coroutines.CoroutineScope

internal class RemoveItemContinuation(
    private val viewModel: ShapeListViewModel,
    private val item: TimedLocationItem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.shapeManager.updatePinned(item)
    }
}
