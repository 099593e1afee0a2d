/*
 * Copies the view model's current shape list and returns it ordered by the view model's sortList,
 * so the sort never receives the live list itself.
 */
package R

import com.miberen.mapapp.TimedLocationItem
import kotlinx.coroutines.CoroutineScope

internal class ListSnapshotContinuation(
    private val viewModel: ShapeListViewModel,
) : suspend (CoroutineScope) -> List<TimedLocationItem> {

    override suspend fun invoke(scope: CoroutineScope): List<TimedLocationItem> =
        viewModel.sortList(viewModel.shapeList.toList())
}
