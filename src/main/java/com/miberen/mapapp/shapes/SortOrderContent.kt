/*
 * Lists the view model's sort options as a column of radio rows, one per option, and marks the one
 * equal to the current sortOrder value. A tap anywhere on a row calls setSortOrder with that row's
 * option. The radio button itself has no click handler, so the row is the single touch target. The
 * instance is a composable function value applied to the caller's ColumnScope.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Content for the sort order selection.
 */
internal class SortOrderContent(
    private val activity: JPCShapeListActivity,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    private fun ColumnScope.composeSortOrderList() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            for (sortOrder in activity.viewModel.getSortOptions()) {
                // Selection is decided by equality with the current value, so if no option
                // matches, every row shows as unselected.
                val isSelected = sortOrder == activity.viewModel.sortOrder.value

                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .selectable(
                            selected = isSelected, onClick = {
                                activity.viewModel.setSortOrder(sortOrder)
                            }, role = Role.RadioButton
                        )
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    RadioButton(
                        selected = isSelected,
                        onClick = null
                    )
                    Text(
                        text = sortOrder.getLabel(activity),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
            }
        }
    }

    @Composable
    override fun invoke(p1: ColumnScope) {
        p1.composeSortOrderList()
    }
}
