/*
 * Renders one row of a lazy shape list: given the lazy item scope and an index, it looks up the
 * shape and builds a Material 3 ListItem whose colors, texts and icons come from the activity and
 * its view model. Clicks and long clicks reach the supplied callbacks through remembered action
 * objects. The leading slot picks one graphic in priority order: a location icon for visible
 * items, a check mark for selected items in multi-select mode, a thumbnail if one loads, otherwise
 * a pin icon. Read-only items also get a trailing directions icon.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.miberen.mapapp.R
import com.miberen.mapapp.TimedLocationItem

@OptIn(ExperimentalFoundationApi::class)
class ShapeListItemContent(
    private val shapes: List<TimedLocationItem>,
    private val activity: JPCShapeListActivity,
    private val onLongClick: (TimedLocationItem) -> Unit,
    private val onClick: (TimedLocationItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of shapes, since the list lookup throws for
        // anything else.
        val item = shapes[index]
        // This one foreground color tints the headline, overline and supporting texts as well as
        // the leading and trailing icons.
        val color = activity.getListItemFGColor(item)

        // Base modifier that combinedClickable is appended to below, so the whole full-width row
        // reacts to clicks.
        val clickable = Modifier
            .fillMaxWidth()
            .padding(1.dp)

        // Keyed on both the callback and the item, so a new action is built only when either
        // changes and recompositions otherwise reuse the same instance.
        val longClickAction = remember(onLongClick, item) {
            ItemLongClickAction(onLongClick, item)
        }

        val clickAction = remember(onClick, item) {
            ItemClickAction(onClick, item)
        }

        // The row background varies per item, while the content colors keep their defaults.
        val colors = ListItemDefaults.colors(containerColor = activity.getListItemBGColor(item))

        ListItem(
            headlineContent = {
                ShapeHeadlineContent(item, color)
            },
            modifier = clickable
                .combinedClickable(
                    onClick = clickAction,
                    onLongClick = longClickAction
                ),
            overlineContent = {
                ShapeOverlineContent(activity, item, color)
            },
            supportingContent = {
                ShapeSupportingContent(item, activity, color)
            },
            leadingContent = {

                if (item.isVisible()) {
                    // Visibility is checked first, so a visible item shows the location icon even
                    // when it is selected in multi-select mode.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_cursor_location),
                        contentDescription = stringResource(id = R.string.location_label),
                        tint = color
                    )
                } else if (activity.viewModel.multiSelectMode.value && activity.viewModel.selectedShapes
                        .contains(item)
                ) {
                    // selected items are marked with a check icon
                    Icon(
                        painter = painterResource(id = R.drawable.ic_baseline_check_circle_24),
                        contentDescription = "",
                        modifier = with(scope) {
                            // Built inside with(scope) because animateItem is an extension on
                            // LazyItemScope; it animates the check mark along with the item's
                            // placement changes.
                            Modifier
                                .background(
                                    MaterialTheme.colorScheme.onSecondary,
                                    CircleShape
                                )
                                .padding(3.dp)
                                .animateItem()
                        },
                        tint = MaterialTheme.colorScheme.secondary
                    )
                } else {
                    // Called on every composition of this branch; a null result means there is no
                    // thumbnail and the pin icon is shown instead.
                    val bitmap = activity.viewModel.loadThumbnail(activity, item)
                    if (bitmap != null) {
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Keyed on the bitmap, so the conversion to an ImageBitmap runs again
                            // only when loadThumbnail returns a different bitmap.
                            val logoImageBitmap = remember(bitmap) {
                                bitmap.asImageBitmap()
                            }
                            Image(
                                painter = BitmapPainter(logoImageBitmap),
                                contentDescription = ""
                            )
                        }
                    } else {
                        Icon(
                            painter = painterResource(
                                id = R.drawable.ic_baseline_pin_24
                            ),
                            contentDescription = stringResource(id = R.string.cd_pin),
                            tint = color
                        )
                    }
                }

            },
            trailingContent = {
                if (item.isReadOnly()) {
                    // Only read-only items get this icon; for all other items the trailing slot
                    // stays empty.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_directions_24),
                        contentDescription = stringResource(id = R.string.LblDirectionTo),
                        tint = color
                    )
                }
            },
            colors = colors
        )
    }
}
