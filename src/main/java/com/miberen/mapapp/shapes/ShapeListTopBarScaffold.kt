package com.miberen.mapapp.shapes

import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.miberen.mapapp.jpc.JPCMoveDBItemActivity
import kotlinx.coroutines.CoroutineScope
import res.Strings
import ui.ShapeListComposables

internal class ShapeListTopBarScaffold(
    private val activity: JPCShapeListActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<Nothing?>
) : (Composer, Int) -> Unit {

    override operator fun invoke(p1: Composer, p2: Int) {
        return renderTopAppBar(p1, p2)
    }

    fun renderTopAppBar(composer: Composer, i: Int) {
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(192197468, i, -1, "com.miberen.mapapp.shapes.JPCShapeListActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (JPCShapeListActivity.kt:153)")
        }
        TopAppBar(
            rememberComposableLambda(-861026280, true, TitleText(activity), composer, 54), null,
            rememberComposableLambda(
                -478352810, true, BackButton(activity, scope, navigator),
                composer, 54
            ), rememberComposableLambda(-517088051, true,
                ShapeTopBarActions(activity), composer, 54
            ), null, null, null, composer, 3462, 114
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    class ShapeTopBarActions(private val activity: JPCShapeListActivity) : (RowScope, Composer, Int) -> Unit {

        companion object {

            private fun openShapeSettings(jPCShapeListActivity: JPCShapeListActivity) {
                JPCShapeListActivity.getViewModel(jPCShapeListActivity).openInViewer(jPCShapeListActivity)
            }

            private fun expandDropdown(mutableState: MutableState<Boolean>) {
                setDropdownVisible(mutableState, true)
            }

            private fun collapseDropdown(mutableState: MutableState<Boolean>) {
                setDropdownVisible(mutableState, false)
            }

            private fun openShapeFilter(jPCShapeListActivity: JPCShapeListActivity) {
                JPCShapeListActivity.getViewModel(jPCShapeListActivity).openInViewer(jPCShapeListActivity)
            }

            internal fun setActionsVisible(mutableState: MutableState<Boolean>, z: Boolean) {
                mutableState.value = z
            }

            private fun expandActions(mutableState: MutableState<Boolean>) {
                setActionsVisible(mutableState, true)
            }

            private fun collapseActions(mutableState: MutableState<Boolean>) {
                setActionsVisible(mutableState, false)
            }

            internal fun setOverflowVisible(mutableState: MutableState<Boolean>, z: Boolean) {
                mutableState.value = z
            }

            private fun expandOverflow(mutableState: MutableState<Boolean>) {
                setOverflowVisible(mutableState, true)
            }

            private fun collapseOverflow(mutableState: MutableState<Boolean>) {
                setOverflowVisible(mutableState, false)
            }

            internal fun setDropdownVisible(mutableState: MutableState<Boolean>, z: Boolean) {
                mutableState.value = z
            }

            private fun isNavVisible(mutableState: MutableState<Boolean>) = mutableState.value

            private fun isMenuExpanded(mutableState: MutableState<Boolean>) = mutableState.value

            private fun isOverflowExpanded(mutableState: MutableState<Boolean>) = mutableState.value
        }

        override operator fun invoke(p1: RowScope, p2: Composer, p3: Int) {
            buildTopAppBarActions(p1, p2, p3)
        }

        fun buildTopAppBarActions(rowScope: RowScope, composer: Composer, i: Int) {
            if ((i and 17) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
            if (isTraceInProgress()) {
                traceEventStart(-517088051, i, -1, "com.miberen.mapapp.shapes.JPCShapeListActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JPCShapeListActivity.kt:169)")
            }
            // Multi-selection: action button plus the selection menu
            if (JPCShapeListActivity.getViewModel(activity).multiSelectEnabled.value) {
                composer.startReplaceGroup(-833151782)
                composer.startReplaceGroup(-26877789)

                var rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = mutableStateOf(false)
                    composer.updateRememberedValue(rememberedValue)
                }
                val mutableState = rememberedValue as MutableState<Boolean>

                composer.endReplaceGroup()
                composer.startReplaceGroup(-26874861)

                var z = composer.changedInstance(activity)
                rememberedValue = composer.rememberedValue()
                if (z || rememberedValue == Composer.Empty) {
                    rememberedValue = {
                        openShapeFilter(activity)
                    }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                z = JPCShapeListActivity.getViewModel(activity).selectedShapes.size == 1 && JPCShapeListActivity.getViewModel(activity).canShowCount.value
                val composableSingletons = ShapeListComposables
                Button(
                    rememberedValue as () -> Unit, null,
                    z, null, null, null, null, null, null, composableSingletons.selectionActionButtonContent(), composer, 805306368, 506
                )

                composer.startReplaceGroup(-26865068)

                rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { expandActions(mutableState) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                IconButton(
                    rememberedValue as () -> Unit, null,
                    false, null, null, composableSingletons.selectionMenuIcon(), composer, 196614, 30
                )

                val isNavVisible = isNavVisible(mutableState)
                composer.startReplaceGroup(-26856107)

                rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { collapseActions(mutableState) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenu(
                    isNavVisible, rememberedValue as () -> Unit, null, 0L,
                    null, null, rememberComposableLambda(810679259, true, ShapeSelectionMenu(
                        activity, mutableState
                    ), composer, 54), composer, 1572912, 60
                )

                composer.endReplaceGroup()
            } else if (JPCShapeListActivity.getViewModel(activity).currentShape.value != null) {
                // A single shape is shown
                composer.startReplaceGroup(-830014582)

                composer.startReplaceGroup(-26774941)

                var rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = mutableStateOf(false)
                    composer.updateRememberedValue(rememberedValue)
                }
                val mutableState = rememberedValue as MutableState<Boolean>

                composer.endReplaceGroup()
                composer.startReplaceGroup(-26768525)

                var z = composer.changedInstance(activity)
                rememberedValue = composer.rememberedValue()
                if (z || rememberedValue == Composer.Empty) {
                    rememberedValue = { openShapeSettings(activity) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                val composableSingletons = ShapeListComposables
                Button(
                    rememberedValue as () -> Unit, null,
                    false, null, null, null, null, null, null, composableSingletons.shapeActionButtonContent(), composer, 805306368, 510
                )

                composer.startReplaceGroup(-26764140)

                rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { expandDropdown(mutableState) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                IconButton(
                    rememberedValue as () -> Unit, null,
                    false, null, null, composableSingletons.shapeMenuIcon(), composer, 196614, 30
                )

                val isOverflowExpanded = isOverflowExpanded(mutableState)
                composer.startReplaceGroup(-26755179)
                rememberedValue = composer.rememberedValue()

                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { collapseDropdown(mutableState) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenu(
                    isOverflowExpanded,
                    rememberedValue as () -> Unit, null, 0L,
                    null, null, rememberComposableLambda(-2001988284, true, ShapeViewMenu(
                        activity, mutableState
                    ), composer, 54), composer, 1572912, 60
                )

                composer.endReplaceGroup()
            } else {
                // Plain list: only the overflow menu
                composer.startReplaceGroup(-828506959)

                composer.startReplaceGroup(-26726333)

                var rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = mutableStateOf(false)
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                val mutableState = rememberedValue as MutableState<Boolean>
                composer.startReplaceGroup(-26718732)

                rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { expandOverflow(mutableState) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                val composableSingletons = ShapeListComposables
                IconButton(
                    rememberedValue as () -> Unit, null,
                    false, null, null, composableSingletons.listMenuIcon(), composer, 196614, 30
                )

                val isMenuExpanded = isMenuExpanded(mutableState)
                composer.startReplaceGroup(-26709771)

                rememberedValue = composer.rememberedValue()
                if (rememberedValue == Composer.Empty) {
                    rememberedValue = { collapseOverflow(mutableState) }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenu(
                    isMenuExpanded, rememberedValue as () -> Unit, null, 0L, null, null,
                    rememberComposableLambda(1801429476, true, DropdownMenuContent(activity,
                        mutableState
                    ), composer, 54), composer, 1572912, 60
                )

                composer.endReplaceGroup()
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }

        class ShapeSelectionMenu(
            private val activity: JPCShapeListActivity,
            private val optionsVisible: MutableState<Boolean>
        ) : (ColumnScope, Composer, Int) -> Unit {

            override operator fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
                selectionMenuContent(p1, p2, p3)
            }

            fun selectionMenuContent(columnScope: ColumnScope, composer: Composer, i: Int) {
                if ((i and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return
                }
                if (isTraceInProgress()) {
                    traceEventStart(810679259, i, -1, "com.miberen.mapapp.shapes.JPCShapeListActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JPCShapeListActivity.kt:189)")
                }
                composer.startReplaceGroup(-1271985570)

                if (JPCShapeListActivity.getViewModel(activity).selectedShapes.size == 1) {
                    val composableSingletons = ShapeListComposables
                    composer.startReplaceGroup(-1271981036)

                    val z = composer.changedInstance(activity)
                    var rememberedValue = composer.rememberedValue()
                    if (z || rememberedValue == Composer.Empty) {
                        val mutableState = activity
                        rememberedValue = {
                            JPCShapeListActivity.getViewModel(mutableState).startEdit()
                            setActionsVisible(optionsVisible, false)
                        }
                        composer.updateRememberedValue(rememberedValue)
                    }
                    composer.endReplaceGroup()
                    DropdownMenuItem(
                        composableSingletons.selectionEditItemText(),
                        rememberedValue as () -> Unit, null, null, null, false, null, null, null, composer, 6, 508
                    )
                }

                composer.endReplaceGroup()
                val composableSingletons2 = ShapeListComposables

                composer.startReplaceGroup(-1271971695)

                var z = composer.changedInstance(activity)
                var rememberedValue = composer.rememberedValue()
                if (z || rememberedValue == Composer.Empty) {
                    val mutableState = activity
                    rememberedValue = {
                        JPCShapeListActivity.getViewModel(mutableState)
                            .updateStatusMessage(mutableState)
                        setActionsVisible(optionsVisible, false)
                    }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenuItem(
                    composableSingletons2.selectionStatusItemText(),
                    rememberedValue as () -> Unit, null, null, null, false, null, null, null, composer, 6, 508
                )
                val composableSingletons3 = ShapeListComposables

                composer.startReplaceGroup(-1271962903)

                z = composer.changedInstance(activity)
                rememberedValue = composer.rememberedValue()
                if (z || rememberedValue == Composer.Empty) {
                    val mutableState = activity
                    rememberedValue = {
                        JPCShapeListActivity.exportShapes(
                            mutableState, mutableState, JPCShapeListActivity.getViewModel(
                            mutableState
                        ).selectedShapes.map { it.id }.toLongArray()
                        )
                        setActionsVisible(optionsVisible, false)
                    }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenuItem(
                    composableSingletons3.selectionExportItemText(),
                    rememberedValue as () -> Unit, null, null, null, false, null, null, null, composer, 6, 508
                )

                if (JPCShapeListActivity.getViewModel(activity).selectAllVisible.value) {
                    val composableSingletons4 = ShapeListComposables
                    composer.startReplaceGroup(-1271948249)

                    z = composer.changedInstance(activity)
                    rememberedValue = composer.rememberedValue()
                    if (z || rememberedValue == Composer.Empty) {
                        val mutableState = activity
                        rememberedValue = {
                            val intent = Intent(mutableState, JPCMoveDBItemActivity::class.java)
                            intent.putExtra("dbItemType", 10)
                            val selectedShapes = JPCShapeListActivity.getViewModel(mutableState).selectedShapes
                            val arrayList = ArrayList<Long>(selectedShapes.size)
                            for (it in selectedShapes) {
                                arrayList.add(it.id)
                            }
                            intent.putExtra("dbItemId", arrayList.toLongArray())
                            intent.putExtra("dbItemTypeName", mutableState.getString(Strings.shapeTypeName))
                            mutableState.startActivity(intent)
                            setActionsVisible(optionsVisible, false)
                            JPCShapeListActivity.getViewModel(mutableState).exitMultiSelect()
                        }
                        composer.updateRememberedValue(rememberedValue)
                    }

                    composer.endReplaceGroup()
                    DropdownMenuItem(
                        composableSingletons4.selectionMoveItemText(),
                        rememberedValue as () -> Unit, null, null, null, false, null, null, null, composer, 6, 508
                    )
                }

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        class ShapeViewMenu(
            private val activity: JPCShapeListActivity,
            private val optionsVisible: MutableState<Boolean>
        ) : (ColumnScope, Composer, Int) -> Unit {

            override operator fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
                viewMenuContent(p1, p2, p3)
            }

            fun viewMenuContent(columnScope: ColumnScope, composer: Composer, i: Int) {
                if ((i and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return
                }
                if (isTraceInProgress()) {
                    traceEventStart(-2001988284, i, -1, "com.miberen.mapapp.shapes.JPCShapeListActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JPCShapeListActivity.kt:235)")
                }
                val composableSingletons = ShapeListComposables

                composer.startReplaceGroup(-1271891465)

                var z = composer.changedInstance(activity)
                var rememberedValue = composer.rememberedValue()
                if (z || rememberedValue == Composer.Empty) {
                    val mutableState = activity
                    rememberedValue = {
                        JPCShapeListActivity.getViewModel(mutableState).shareFile(mutableState)
                        setDropdownVisible(optionsVisible, false)
                    }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenuItem(
                    composableSingletons.shapeShareItemText(),
                    rememberedValue as () -> Unit, null,
                    null, null, false, null, null, null, composer, 6, 508
                )

                val composableSingletons2 = ShapeListComposables
                composer.startReplaceGroup(-1271883410)
                z = composer.changedInstance(activity)
                rememberedValue = composer.rememberedValue()

                if (z || rememberedValue == Composer.Empty) {
                    val mutableState = activity
                    rememberedValue = {
                        JPCShapeListActivity.getViewModel(mutableState).startEdit()
                        setDropdownVisible(optionsVisible, false)
                    }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenuItem(
                    composableSingletons2.shapeEditItemText(),
                    rememberedValue as () -> Unit, null,
                    null, null, false, null, null, null, composer, 6, 508
                )

                val composableSingletons3 = ShapeListComposables
                composer.startReplaceGroup(-1271875919)
                z = composer.changedInstance(activity)
                rememberedValue = composer.rememberedValue()

                if (z || rememberedValue == Composer.Empty) {
                    val mutableState = activity
                    rememberedValue = {
                        JPCShapeListActivity.getViewModel(mutableState)
                            .updateStatusMessage(mutableState)
                        setDropdownVisible(optionsVisible, false)
                    }
                    composer.updateRememberedValue(rememberedValue)
                }

                composer.endReplaceGroup()

                DropdownMenuItem(
                    composableSingletons3.shapeStatusItemText(),
                    rememberedValue as () -> Unit, null,
                    null, null, false, null, null, null, composer, 6, 508
                )

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

    }
}
