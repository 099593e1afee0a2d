package app.jpc.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miberen.mapapp.TrackingService

/**
 * Content for an item in the stop list
 *
 * @param stop the [TrackingService.StopLocation] represented by this item
 * @param selected is the current item part of the selection?
 */
internal class StopItemsItemContent(
    private val outer: UsedStopLocationsDialogFragment,
    private val context: Context,
    private val stop: TrackingService.StopLocation,
    private val selected: Boolean
): @Composable (LazyItemScope) -> Unit {

    /**
     * Ignores the item scope and delegates row rendering to the dialog fragment.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The selected flag is captured at construction time.
        outer.StopItemRow(context, stop, selected)
    }
}
