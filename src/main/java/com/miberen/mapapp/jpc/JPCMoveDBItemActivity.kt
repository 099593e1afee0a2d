package com.miberen.mapapp.jpc

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import app.theme.MapAppThemeDayNight
import com.miberen.mapapp.FolderItemManager
import com.miberen.mapapp.R
import com.miberen.mapapp.manager.ShapeStore

/**
 * Moves stored items (extra `dbItemId`, of the store named by `dbItemType`, 10 = shapes) into a folder the user picks:
 * the items, the target (a dialog lists the top level and the folders) and the move button ([MainScaffoldContent]).
 */
class JPCMoveDBItemActivity : ComponentActivity() {

    val viewModel: MoveDBItemViewModel by viewModels()

    /** The view the content is shown in. */
    val contentView: View get() = findViewById(android.R.id.content)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager: FolderItemManager? = when (intent.getIntExtra("dbItemType", -1)) {
            10 -> ShapeStore.getInstance(this)
            else -> null
        }
        val ids = intent.getLongArrayExtra("dbItemId")
        if (manager == null || ids == null) {
            finish()
            return
        }
        viewModel.load(manager, ids, getString(R.string.move_top_level))
        setContent {
            MapAppThemeDayNight(this) {
                MainScaffoldContent(this)()
                if (viewModel.showDialog.value) TargetDialog()
            }
        }
    }

    /** What is moved: the count and kind of the items, and the chosen target (a tap chooses again). */
    @Composable
    fun Header() {
        val typeName = intent.getStringExtra("dbItemTypeName") ?: ""
        Text(stringResource(R.string.move_header, viewModel.items.size, typeName), modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.titleMedium)
        viewModel.selectedTarget.value?.let { target ->
            ListItem(headlineContent = { Text(target.name) },
                modifier = Modifier.fillMaxWidth().clickable { viewModel.showDialog.value = true })
        }
    }

    @Composable
    private fun TargetDialog() {
        AlertDialog(
            onDismissRequest = { viewModel.showDialog.value = false },
            title = { Text(stringResource(R.string.move_choose_target)) },
            text = {
                Column {
                    viewModel.targets.forEach { target ->
                        Text(target.name, modifier = Modifier.fillMaxWidth().clickable { viewModel.selectTarget(target) }.padding(12.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.showDialog.value = false }) { Text(stringResource(android.R.string.cancel)) }
            }
        )
    }
}

/** One stored item or folder. */
class Item(val id: Long, val name: String)

/** The items to move, the folders they can go to, and the chosen one. */
class MoveDBItemViewModel : ViewModel() {
    val selectedTarget = mutableStateOf<Item?>(null)
    val items = mutableStateListOf<Item>()
    val targets = mutableStateListOf<Item>()
    val showDialog = mutableStateOf(false)
    val buttonEnabled = mutableStateOf(false)
    private var manager: FolderItemManager? = null
    private var ids = LongArray(0)

    /** Reads the items [ids] and the folders (the top level, id -1, and its folders) from [manager], once. */
    fun load(manager: FolderItemManager, ids: LongArray, topLevelName: String) {
        if (this.manager != null) return
        this.manager = manager
        this.ids = ids
        // a folder is a "visible" item in the stores' lists
        val folders = manager.getChildItems(-1).filter { it.isVisible() }
        val all = manager.getChildItems(-1) + folders.flatMap { manager.getChildItems(it.id) }
        items.addAll(all.filter { it.id in ids }.map { Item(it.id, it.getName()) })
        targets.add(Item(-1, topLevelName))
        targets.addAll(folders.filter { it.id !in ids }.map { Item(it.id, it.getName()) })
    }

    fun selectTarget(target: Item) {
        selectedTarget.value = target
        buttonEnabled.value = true
        showDialog.value = false
    }

    /** Moves the items into the chosen folder. */
    fun moveItem() {
        val target = selectedTarget.value ?: return
        manager?.moveItems(ids, target.id)
        buttonEnabled.value = false
    }
}

/** The top bar: title and back. */
@OptIn(ExperimentalMaterial3Api::class)
internal class TopBarContent(private val activity: JPCMoveDBItemActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TopAppBar(
            title = { Text(stringResource(R.string.move_title)) },
            navigationIcon = {
                IconButton(onClick = { activity.finish() }) {
                    Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = stringResource(R.string.cd_back1))
                }
            }
        )
    }
}

/** The move button's label. */
@Composable
internal fun ButtonContent(activity: JPCMoveDBItemActivity) {
    Text(activity.getString(R.string.move_button))
}

/** One item to move. */
@Composable
internal fun ItemContent(activity: JPCMoveDBItemActivity, item: Item) {
    ListItem(headlineContent = { Text(item.name) })
}
