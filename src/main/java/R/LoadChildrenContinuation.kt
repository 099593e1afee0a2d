/*
 * Loads the children of the currently selected shape from the shape manager, refreshes their
 * distances, and returns them sorted.
 */
package R

import com.miberen.mapapp.TimedLocationItem
import kotlinx.coroutines.CoroutineScope

internal class LoadChildrenContinuation(
    private val viewModel: ShapeListViewModel,
) : suspend (CoroutineScope) -> List<TimedLocationItem> {

    override suspend fun invoke(scope: CoroutineScope): List<TimedLocationItem> {
        // With no selection, -1 is used as the parent id in the query.
        val parentId = viewModel.selectedShape.value?.id ?: -1L
        val list = viewModel.shapeManager.queryItems(
            "parentId=?",
            arrayOf(parentId.toString())
        )
        // Distances are refreshed on the fetched list before it is sorted and returned.
        viewModel.updateDistances(list)
        return viewModel.sortList(list)
    }
}
