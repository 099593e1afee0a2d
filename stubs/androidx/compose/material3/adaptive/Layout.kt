// Stand-in for material3-adaptive's list-detail layout (see Adaptive.kt): shows the pane the navigator points at.
package androidx.compose.material3.adaptive.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

enum class ListDetailPaneScaffoldRole { List, Detail, Extra }

/** How many panes fit side by side. */
class PaneScaffoldDirective(val maxHorizontalPartitions: Int = 1)

/** The pane shown. */
class ThreePaneScaffoldValue(val shown: ListDetailPaneScaffoldRole)

interface ThreePaneScaffoldPaneScope

private object PaneScope : ThreePaneScaffoldPaneScope

@Composable
fun ListDetailPaneScaffold(
    directive: PaneScaffoldDirective,
    value: ThreePaneScaffoldValue,
    listPane: @Composable ThreePaneScaffoldPaneScope.() -> Unit,
    detailPane: @Composable ThreePaneScaffoldPaneScope.() -> Unit,
    modifier: Modifier = Modifier,
    extraPane: (@Composable ThreePaneScaffoldPaneScope.() -> Unit)? = null,
) {
    // Shows only value.shown and ignores directive, unlike material3-adaptive, which lays expanded
    // panes side by side up to the directive's partitions.
    Box(modifier) {
        when (value.shown) {
            ListDetailPaneScaffoldRole.List -> PaneScope.listPane()
            ListDetailPaneScaffoldRole.Detail -> PaneScope.detailPane()
            ListDetailPaneScaffoldRole.Extra -> extraPane?.invoke(PaneScope)
        }
    }
}

@Composable
fun ThreePaneScaffoldPaneScope.AnimatedPane(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier) { content() }
}
