/*
 * Shows a dialog that lists stops, each with a switch, and keeps which stops are selected in a
 * StopLocationsViewModel so the selection lasts through configuration changes. The caller sets the
 * stops and the tracking binder in companion fields before the dialog is shown. The view model's
 * countdown is started with those stops only when the fragment is first created, and the binder is
 * read again when Apply is pressed. Each emission of the view model's doneState is passed to a
 * DismissOnSelectionEmit built from this fragment. The header hint and the button layout change
 * with the wide_layout resource flag.
 */
package app.jpc.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.theme.ComposeThemeColors as ThemeColors
import app.theme.MapAppTheme as mapAppTheme
import app.util.UnitFormatter
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TrackingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.bool as ResourceFlags

/**
 * Dialog listing the [TrackingService.StopLocation] entries from [usedStops]
 * with a switch per stop. The selection is kept in the view model and applied
 * or cleared with the bottom buttons.
 */
class UsedStopLocationsDialogFragment : DialogFragment() {

    /**
     * These fields live in the companion rather than in the arguments bundle, so every instance
     * reads the same values. A recreated fragment sees whatever was assigned last, and both fields
     * stay null if the caller never assigns them.
     */
    companion object {
        /** Stops shown in the list. Set by the caller before show. */
        var usedStops: List<TrackingService.StopLocation>? = null

        /** Handed to the view model when the selection is applied. Set before show. */
        var trackingService: TrackingService.TrackingBinder? = null
    }

    /** The stops and the service of the dialog being shown. */
    object StopLocationsHolder {
        /**
         * Reads the companion field on every access, so it reflects the latest assignment rather
         * than a value captured when the dialog opened.
         */
        val binder: TrackingService.TrackingBinder?
            get() = trackingService

        /**
         * Returns null when the caller has not assigned usedStops.
         */
        fun getStops(): List<TrackingService.StopLocation>? = usedStops
    }

    /**
     * viewModels() scopes the model to this fragment, so the selection and doneState outlive a
     * view rebuilt after rotation.
     */
    private val viewModel: StopLocationsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must run before the dialog's content is added. The safe call skips it when the fragment
        // is not hosted in a dialog.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // savedInstanceState is non-null only when the fragment is being recreated. In that case
        // the view model already holds its state, and starting the countdown again would restart
        // it. A null usedStops is passed through unchanged.
        if (savedInstanceState == null) {
            viewModel.startCountdown(usedStops)
        }

        val ctx = requireContext()
        val view = ComposeView(ctx)
        view.setContent {
            // StopListContent returns a composable built from this fragment and ctx, and the
            // trailing call invokes it inside the app theme.
            mapAppTheme(content = { StopListContent(this@UsedStopLocationsDialogFragment, ctx)() })
        }

        // The collection is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed and launched again with each new view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.doneState.collect(DismissOnSelectionEmit(this@UsedStopLocationsDialogFragment))
        }
        return view
    }

    override fun onDestroy() {
        // The != true check also sets finished when activity is null. On rotation,
        // isChangingConfigurations is true and finished is left untouched so the kept view model
        // carries on. On a back press it is false and finished is set.
        if (activity?.isChangingConfigurations != true) {
            viewModel.finished = true
        }

        super.onDestroy()
    }

    // Always shown on narrow layouts; on wide layouts it depends on a resource flag.
    private fun shouldShowHeader(): Boolean {
        if (!resources.getBoolean(ResourceFlags.wide_layout))
            return true

        return resources.getBoolean(AppResources.show_header_hint)
    }

    @Composable
    private fun BottomButtons() {
        // On wide layouts the two buttons share one row by equal weight, separated by a 16dp
        // spacer. Otherwise they are stacked, each filling the width.
        if (resources.getBoolean(ResourceFlags.wide_layout)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp, 6.dp, 16.dp, 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                val bModifier = Modifier.weight(1f)
                ButtonDisableAll(bModifier)
                Spacer(Modifier.width(16.dp))
                ButtonApply(bModifier)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp, 16.dp, 16.dp, 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val bModifier = Modifier.fillMaxWidth()
                ButtonDisableAll(bModifier)
                ButtonApply(bModifier)
            }
        }
    }

    @Composable
    private fun ButtonApply(modifier: Modifier) {
        // statusText is read during composition, so the label recomposes whenever the view model
        // changes it.
        return Button(
            onClick = { applyClicked() },
            modifier = modifier,
            content = { Text(viewModel.statusText.value) }
        )
    }

    private fun applyClicked() {
        // Passes the companion binder as it stands at click time, which may be null.
        viewModel.notifyUnselected(trackingService)
    }

    @Composable
    private fun ButtonDisableAll(modifier: Modifier) {
        return Button(
            onClick = { disableAllClicked() },
            modifier = modifier,
            content = LayerBase.disableAllButtonContent()
        )
    }

    private fun disableAllClicked() {
        viewModel.unselectAll()
    }

    @Composable
    internal fun StopItemRow(context: Context, stop: TrackingService.StopLocation, darkTheme: Boolean) {
        return Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A stop whose id is missing from selection, or maps to null, shows as unchecked.
            // Tapping the switch and tapping the text column both go through toggleSelection.
            Switch(checked = viewModel.selection[stop.id] == true, onCheckedChange = { toggleStop(stop, it) }, modifier = Modifier.wrapContentWidth())
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(6.dp)
                    .clickable { stopRowClicked(stop) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(stop.name, color = ThemeColors.pickBackground(darkTheme), fontSize = 14.sp)
                // Formats the stop distance with a null second argument and resolves the final
                // string with the given context.
                val text = UnitFormatter.formatDistance(stop.distance, null).formatWithValue(context)
                Text(
                    text = text,
                    color = ThemeColors.pickBackground(darkTheme),
                    style = TextStyle(fontSize = 12.sp)
                )
            }
        }
    }

    /**
     * Flips the stored selection. isChecked is not used, so the switch always shows the view
     * model's value after recomposition.
     */
    private fun toggleStop(stop: TrackingService.StopLocation, isChecked: Boolean) {
        viewModel.toggleSelection(stop.id)
    }

    private fun stopRowClicked(stop: TrackingService.StopLocation) {
        viewModel.toggleSelection(stop.id)
    }

    @Composable
    internal fun StopItemsList(context: Context, stops: List<TrackingService.StopLocation>) {
        val darkTheme = isSystemInDarkTheme()
        // The outer column is capped at 66% of the available height, for example 594px out of
        // 900px. The LazyColumn below takes weight(1f), so it gets whatever height the title, the
        // hint and the buttons leave over. The buttons stay visible while the list scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.66f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(ResourceIds2.select_stops_used),
                        color = ThemeColors.pickBackground(darkTheme),
                        fontWeight = FontWeight.Bold
                    )
                }

                // On narrow layouts this hint always appears; on wide layouts it appears only when
                // show_header_hint is set.
                if (shouldShowHeader()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp, 6.dp, 16.dp, 6.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(ResourceIds2.sp12_tap_cancel),
                            color = colorResource(ColorRes.hint_text),
                            fontSize = 12.sp
                        )
                    }
                }
            }

            val modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 12.dp)
            LazyColumn(modifier = modifier) {
                buildStopItems(stops, context, darkTheme)
            }

            BottomButtons()
        }
    }

    private fun LazyListScope.buildStopItems(stops: List<TrackingService.StopLocation>, context: Context, darkTheme: Boolean) {
        // Adds one lazy item per stop without a key, so Compose identifies the items by their
        // position in the list. An empty list produces an empty scroll area above the buttons.
        stops.forEach { stop ->
            item { StopItemsItemContent(this@UsedStopLocationsDialogFragment, context, stop, darkTheme)(this) }
        }
    }
}
