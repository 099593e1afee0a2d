/*
 * Hands out slot contents for the shape list's top bar: private builders turn a string resource id
 * into a Text lambda, for a plain slot or a RowScope button slot. All three menu icon getters
 * return the same MoreVert lambda. Several getters share a string: both action buttons show
 * shapes_show_on_map, the edit items show rename, the status items show delete, and the export and
 * share items show export.
 */
package ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.R

/** The fixed texts and icons of the shape list's top bar (the buttons' and menu items' contents). */
object ShapeListComposables {
    private fun text(id: Int): @Composable () -> Unit = { Text(stringResource(id)) }
    private fun buttonText(id: Int): @Composable RowScope.() -> Unit = { Text(stringResource(id)) }
    /**
     * Built once; its content description is read from resources each time it composes.
     */
    private val menuIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.shapes_more)) }

    fun selectionActionButtonContent() = buttonText(R.string.shapes_show_on_map)
    fun shapeActionButtonContent() = buttonText(R.string.shapes_show_on_map)
    fun selectionMenuIcon() = menuIcon
    fun shapeMenuIcon() = menuIcon
    fun listMenuIcon() = menuIcon
    fun selectionEditItemText() = text(R.string.shapes_rename)
    fun selectionStatusItemText() = text(R.string.shapes_delete)
    fun selectionExportItemText() = text(R.string.shapes_export)
    fun selectionMoveItemText() = text(R.string.shapes_move)
    fun shapeShareItemText() = text(R.string.shapes_export)
    fun shapeEditItemText() = text(R.string.shapes_rename)
    fun shapeStatusItemText() = text(R.string.shapes_delete)
}
