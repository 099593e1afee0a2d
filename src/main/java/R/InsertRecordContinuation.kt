/*
 * Creates a folder named by the current value of the shared name reference, through the view
 * model's shape manager, then looks up the returned id and returns the ids found.
 */
package R

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class InsertRecordContinuation(
    private val viewModel: ShapeListViewModel,
    private val ctx: Context,
    private val shapeName: AtomicReference<String?>,
) : suspend (CoroutineScope) -> List<Long> {

    override suspend fun invoke(scope: CoroutineScope): List<Long> {
        // A null name in the reference is passed on as an empty string.
        val listItemId = viewModel.shapeManager.createFolder(ctx, shapeName.get() ?: "")
        return viewModel.shapeManager.findItems(longArrayOf(listItemId)).map { it.id }
    }
}
