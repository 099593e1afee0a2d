/*
 * Copies the view model's selected shapes and hands that copy to the shape manager's deleteItems.
 * Later selection changes don't alter the call.
 */
package R

import kotlinx.coroutines.CoroutineScope

internal class SaveListContinuation(
    private val viewModel: ShapeListViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val list = viewModel.selectedShapes.toList()
        viewModel.shapeManager.deleteItems(list)
    }
}
