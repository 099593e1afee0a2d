/*
 * Shows a dialog listing stop waypoints held by a view model, with a button on each row that
 * removes that stop. The view model is created lazily and is first read in onCreateView, which
 * loads the stops with the context and hands the list and this fragment to DialogContent inside a
 * ComposeView. Each row calls back into the fragment, which forwards removals to the view model's
 * removeStop. The subtitle is read from the arguments in onCreate, so it stays null until then.
 */
package app.jpc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.createViewModelLazy
import com.miberen.mapapp.model.WayPoint
import app.theme.ComposeThemeColors as ThemeColors

class DisableStopLocationsDialogFragment : DialogFragment() {

    /**
     * Assigned once in init; reading it through viewModel creates the view model on first access.
     */
    private val viewModelProvider: Lazy<StopLocationsViewModel>

    private val viewModel: StopLocationsViewModel
        get() = viewModelProvider.value

    internal var subtitle: String? = null
        private set

    init {
        // view model scoped to this fragment
        val fragmentGetter = FragmentProvider(this)
        // The owner is resolved at most once and shared by the store, extras and factory
        // providers, so all three use the same owner.
        val ownerLazy = lazy(LazyThreadSafetyMode.NONE, ViewModelStoreOwnerProvider(fragmentGetter))
        viewModelProvider = createViewModelLazy(
            StopLocationsViewModel::class,
            ViewModelStoreProvider(ownerLazy),
            CreationExtrasProvider(null, ownerLazy),
            ViewModelFactoryProvider(this, ownerLazy)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when there are no arguments or no "subtitle" key.
        subtitle = arguments?.getString("subtitle")
    }

    private fun removeWayPoint(stopWp: WayPoint) {
        viewModel.removeStop(stopWp)
    }

    @Composable
    fun StopItemRow(stopWP: WayPoint, active: Boolean) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text and the icon tint share one color, chosen by the active flag.
            val color = ThemeColors.pickBackground(active)
            Text(
                text = stopWP.getName(),
                modifier = Modifier.weight(1f),
                color = color,
                fontSize = 14.sp,
            )

            IconButton(onClick = { removeWayPoint(stopWP) }) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = "Remove",
                    tint = color,
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Must run before the dialog's content view is set, which happens after this view is
        // returned.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val ctx = requireContext()
        // Loading comes before stopWayPoints is read, so the list passed on reflects this load;
        // each view creation loads again.
        viewModel.loadStops(ctx)
        val stopWayPoints = viewModel.stopWayPoints

        val view = ComposeView(ctx)
        view.setContent(DialogContent(stopWayPoints, this))
        return view
    }

    companion object
}
