/*
 * Shows stored measurements (recorded paths and areas) in a checkable list and lets the user act
 * on the checked items through a contextual action mode. When the view is created, the measurement
 * database is queried on the IO dispatcher and the result is bound to the nested adapter back on
 * the main thread. The adapter reports check changes through onSelectionChanged, which starts,
 * retitles or finishes the action mode. Menu actions open dialogs aimed at this fragment, whose
 * answers return through onDialogPositive for delete and onDialogResult for rename; both update
 * the database first and then the list. Export to shapes builds a feature collection holding
 * formatted length, or perimeter and area, stores it and switches to the shape list activity.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.manager.ShapeStore
import com.miberen.mapapp.shapes.JPCShapeListActivity
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.RoutingUtils
import com.miberen.mapapp.ui.SelectableImageView
import app.db.MeasurementDb
import app.dialogs.ConfirmDialog
import app.dialogs.ItemActionFragment
import app.dialogs.ItemSelectionHost
import app.geo.features.FeatureCollection
import app.geo.features.GdObjectUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import R.PackageChecker
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.ListItem
import app.route.RecordedTrack
import app.tiles.ThumbnailCache
import app.tiles.TileMapRenderer
import app.util.AreaCalculator
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.GeoDistance
import app.util.Measure
import app.util.UnitFormatter

/**
 * Serves as the adapter's selection listener and as the target of the confirm and name dialogs;
 * the action code handed to each dialog decides which callback branch handles its answer.
 */
class StoredMeasurementsFragment : Fragment(), SelectableListAdapter.SelectionListener,
    ConfirmDialog.Callback, ItemSelectionHost.ItemSelectionListener {

    /**
     * Non-null only while at least one item is checked; onSelectionChanged creates it lazily and
     * drops it when the selection empties, and rename finishes it before rebinding, so at most one
     * exists at a time.
     */
    private var actionMode: ActionMode? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * Assigned in onCreateView; the dialog and menu callbacks all read it, so they depend on the
     * view having been created first.
     */
    private lateinit var measureMan: MeasurementDb

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(ResourceIdTable.storedMeasurementsFragment, container, false)

        val ctx = requireContext()

        recyclerView = v.findViewById(ResourceIds.list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        emptyView = v.findViewById(ResourceIds.empty)

        measureMan = MeasurementDb.getOrCreate(ctx)

        // The query runs on IO and binding returns to Main because it touches views. The empty
        // label is only ever switched to visible here and after deletes, never back to hidden.
        CoroutineScope(Dispatchers.Main).launch {
            val measurements = withContext(Dispatchers.IO) {
                measureMan.queryMeasurements()
            }

            bindAdapter(ctx, measurements)
            if (measurements.isEmpty()) {
                emptyView.visibility = View.VISIBLE
            }
        }

        return v
    }

    /**
     * Bind the adapter to the RecyclerView with some specific properties.
     *
     * @param ctx The [Context].
     * @param measurements A list of [RecordedTrack].
     */
    private fun bindAdapter(ctx: Context, measurements: List<RecordedTrack>) {
        // Each call builds a fresh adapter from the given list, so any earlier selection is
        // dropped with the old adapter; the rename path relies on this after finishing the action
        // mode.
        val adapter = StoredMeasurementsAdapter(ctx, measurements, this).apply {
            setSelectionMode(SelectableListAdapter.SelectionMode.SingleClickSelect)
            setMultiSelect(true)
        }
        recyclerView.adapter = adapter
    }

    /**
     * Starts the action mode if not already done, finishes it when nothing is checked.
     */
    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: Any?) {
        // Example: checking a second item gives a set of size 2, so the existing action mode is
        // kept and its title becomes "2"; unchecking both finishes it and clears the reference, so
        // the next check starts a new one.
        if (checkedIDs.isEmpty()) {
            actionMode?.finish()
            actionMode = null
        } else {
            // The elvis operator keeps an already running action mode; with no attached activity
            // the safe call yields null and actionMode stays null.
            actionMode = actionMode ?: activity?.startActionMode(ActionModeCallback())
            actionMode?.title = checkedIDs.size.toString()
        }
    }

    override fun isSelectable(clickedItem: Any?): Boolean {
        return false
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        // Only the delete confirmation carries returnData; the IDs come from the Intent that
        // onActionItemClicked placed in the dialog arguments under "returnData".
        if (actionCode == ACTION_DELETE && returnData != null) {
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter

            val toDelete = returnData.getLongArrayExtra("to_delete")
            if (toDelete != null) {
                // Boxed into Array<Long> because both deleteByIds and removeByIds take that type.
                val ids: Array<Long> = toDelete.toTypedArray()

                // The list is trimmed only when the database reports at least one removed row,
                // keeping the shown items in step with storage.
                if (measureMan.deleteByIds(ids) > 0) {
                    adapter.removeByIds(ids)
                }

                // Checked whether or not anything was deleted, so a list that ends up empty always
                // shows the label.
                if (adapter.itemCount == 0) {
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {
    }

    override fun onItemTapped(clickedItemId: Long) {
    }

    /**
     * Only the first item ID is used. The rename and the re-query run together on IO, so the
     * rebound list already shows the new name.
     */
    override fun onDialogResult(actionCode: Int, name: String, itemIds: LongArray?, extraData: Bundle?) {
        if (actionCode == ACTION_EDIT_NAME && itemIds != null) {
            itemIds.firstOrNull()?.let {
                // An ID that is no longer stored makes findById yield null, and then nothing is
                // renamed or rebound.
                measureMan.findById(it)?.let { measure ->
                    CoroutineScope(Dispatchers.Main).launch {
                        val measurements = withContext(Dispatchers.IO) {
                            measureMan.rename(measure, name)
                            measureMan.queryMeasurements()
                        }

                        // Skipped when the fragment has lost its context by the time IO finishes;
                        // otherwise the action mode is closed before the new adapter replaces the
                        // old one.
                        context?.let { ctx ->
                            actionMode?.finish()
                            actionMode = null
                            bindAdapter(ctx, measurements)
                        }
                    }
                }
            }
        }
    }

    fun onNameCancelled(actionCode: Int) {
    }

    override fun onFragmentDismissed(actionCode: Int, returnData: Intent?) {
        // no-op
    }

    /**
     * The callback relevant when the action mode is active.
     */
    inner class ActionModeCallback : ActionMode.Callback {

        /**
         * Item IDs come from the companion constants that onActionItemClicked dispatches on; the
         * MENU_EXPORT_TO_JPC entry is added only when PackageChecker reports true for the
         * application.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val fragment = this@StoredMeasurementsFragment

            menu.add(0, MENU_ITEM_TRACK_EDIT, 0, ResourceIds2.show).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            menu.add(0, MENU_EXPORT_POI_DIALOG, 0, ResourceIds2.itemActions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MENU_EXPORT_POI_FILE, 0, ResourceIds2.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            fragment.activity?.let {
                if (PackageChecker.isInstalled(it.application)) {
                    menu.add(0, MENU_EXPORT_TO_JPC, 0, ResourceIds2.exportToJpc)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                }
            }

            menu.add(0, MENU_ITEM_EDIT_NAME, 0, ResourceIds2.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MENU_ITEM_DELETE, 0, StringRes.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // Returning true lets the action mode start with this menu.
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = true

        /**
         * Every known item reports the click as handled, even when its guard ends up doing
         * nothing; unknown IDs return false.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            return when (item.itemId) {
                MENU_ITEM_DELETE -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    // The selected IDs are copied into an array before the dialog opens, so later
                    // changes to the adapter selection do not change what gets deleted.
                    if (adapter.selectedIds.isNotEmpty()) {
                        val selectedIDsCopy = adapter.selectedIds.toTypedArray()

                        // The confirmation receives the message, ACTION_DELETE and an Intent
                        // holding the IDs, and targets this fragment so the answer can arrive in
                        // onDialogPositive.
                        ConfirmDialog().apply {
                            arguments = Bundle().apply {
                                putString("msg", this@StoredMeasurementsFragment.getString(ResourceIds2.confirmDelete))
                                putInt("action", ACTION_DELETE)
                                val result = Intent()
                                result.putExtra("to_delete", selectedIDsCopy.toLongArray())
                                putParcelable("returnData", result)
                            }
                            setTargetFragment(this@StoredMeasurementsFragment, ACTION_DELETE)
                            show(this@StoredMeasurementsFragment.requireActivity().supportFragmentManager, "dialog")
                        }
                    }
                    true
                }
                // These four actions need exactly one checked measurement; with zero or several
                // checked they do nothing but still consume the click.
                MENU_ITEM_EDIT_NAME, MENU_EXPORT_POI_DIALOG, MENU_EXPORT_POI_FILE, MENU_EXPORT_TO_JPC -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    val selected = adapter.getSelectedItems().map { it as RecordedTrack }
                    if (selected.size == 1) {
                        val measurement = selected.first()

                        when (item.itemId) {
                            MENU_ITEM_EDIT_NAME -> {
                                // The name dialog is prefilled with the current name and carries
                                // the single ID, which onDialogResult reads back as itemIds
                                // together with ACTION_EDIT_NAME.
                                ItemSelectionHost().apply {
                                    arguments = Bundle().apply {
                                        putString("title", this@StoredMeasurementsFragment.getString(ResourceIds2.rename))
                                        putString("name.sug", measurement.getName())
                                        putLongArray("itemIds", longArrayOf(measurement.id))
                                        putInt("action", ACTION_EDIT_NAME)
                                    }
                                    setTargetFragment(this@StoredMeasurementsFragment, ACTION_EDIT_NAME)
                                    show(this@StoredMeasurementsFragment.requireActivity().supportFragmentManager, "dialog")
                                }
                            }

                            // Both export entries open the same item action dialog; only the file
                            // variant passes true so export_only is set.
                            MENU_EXPORT_POI_DIALOG -> showMeasurementDialog(false, measurement)

                            MENU_EXPORT_POI_FILE -> showMeasurementDialog(true, measurement)

                            MENU_EXPORT_TO_JPC -> {
                                // The track is reloaded by ID before export; if it is gone,
                                // nothing is exported and the screen stays as it is.
                                context?.let { ctx ->
                                    measureMan.findById(measurement.id)?.let { trackToExport ->
                                        val points = trackToExport.polygon
                                        val values = HashMap<String, String>()
                                        val measure = Measure()
                                        var featureCollection: FeatureCollection? = null
                                        val typeCode = trackToExport.typeCode
                                        // Paths get their length, and areas get perimeter and
                                        // area, each formatted and keyed by its localized label.
                                        // Any other type code leaves featureCollection null, so
                                        // the block below is skipped.
                                        if (typeCode == RecordedTrack.TrackType.PATH.code) {
                                            val length = GeoDistance().pathLength(points)
                                            values[getString(ResourceIds2.length)] =
                                                UnitFormatter.formatDistanceWithStyle(length, null, measure).formatWithValue(ctx)
                                            featureCollection = GdObjectUtils.createPath(ctx, points, values)
                                        } else if (typeCode == RecordedTrack.TrackType.AREA.code) {
                                            // The points are copied into a new ArrayList before
                                            // being handed to the calculator.
                                            val areaResult = AreaCalculator().computeMetrics(ArrayList(points))
                                            values[getString(ResourceIds2.perimeter)] =
                                                UnitFormatter.formatDistanceWithStyle(areaResult.perimeter, null, measure).formatWithValue(ctx)
                                            values[getString(ResourceIds2.area)] =
                                                UnitFormatter.formatArea(areaResult.area, null, measure).formatWithValue(ctx)
                                            featureCollection = GdObjectUtils.createPolygon(ctx, points, values)
                                        }
                                        if (featureCollection != null) {
                                            // Only AREA picks the area label; since only PATH and
                                            // AREA produce a collection, this yields the path
                                            // label for paths.
                                            val typeName = getString(
                                                if (trackToExport.typeCode == RecordedTrack.TrackType.AREA.code) ResourceIds2.area
                                                else ResourceIds2.path
                                            )
                                            // An id of -1 means no insert, and the user stays
                                            // here; any other id opens the shape list and finishes
                                            // the host activity, so back navigation does not
                                            // return to this list.
                                            ShapeStore.getInstance(ctx).insertFeatureCollection(
                                                featureCollection,
                                                getString(ResourceIds2.shapeGroup),
                                                typeName
                                            ).also { id ->
                                                if (id != -1L) {
                                                    this@StoredMeasurementsFragment.activity?.let { activity ->
                                                        activity.startActivity(
                                                            Intent(
                                                                activity,
                                                                JPCShapeListActivity::class.java
                                                            )
                                                        )
                                                        activity.finish()
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    true
                }
                MENU_ITEM_TRACK_EDIT -> {
                    openMeasurementView()
                    true
                }

                else -> false
            }
        }

        /**
         * The adapter is captured now and clearing is posted to run on a later frame. After a
         * rename this clears the old adapter, while the newly bound one already starts with
         * nothing checked.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            recyclerView.post {
                adapter.clearSelection()
            }
        }

        /**
         * Open the measurement viewer.
         */
        private fun openMeasurementView() {
            // Acts only when exactly one measurement is checked. The target activity class comes
            // from MapAppSpecificsProvider and receives the measurement id under measure_info_id
            // plus the view marker extra.
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            val selected = adapter.getSelectedItems().map { it as RecordedTrack }
            if (selected.size == 1) {
                val measurement = selected.first()
                val context = this@StoredMeasurementsFragment.requireContext()
                val activityIntent =
                    Intent(context, MapAppSpecificsProvider.get(context).getMeasureActivityClass()).apply {
                        action = Intent.ACTION_VIEW
                        putExtra("com.miberen.view.what", "measurement")
                        putExtra("measure_info_id", measurement.id)
                    }
                this@StoredMeasurementsFragment.activity?.startActivity(activityIntent)
            }
        }

        /**
         * Show the item action dialog.
         *
         * @param exportPOICfgDirect If 'true', the dialog is opened with 'export_only' set.
         * @param measurement The [RecordedTrack] to handle.
         */
        private fun showMeasurementDialog(exportPOICfgDirect: Boolean, measurement: RecordedTrack) {
            // export_only is put only when true, so in the other case the key is absent from the
            // arguments rather than false. The dialog is shown as a child of this fragment.
            ItemActionFragment().apply {
                arguments = Bundle().apply {
                    if (exportPOICfgDirect) {
                        putBoolean("export_only", true)
                    }
                    putInt("dbItemType", 11)
                    putLongArray("dbItemIDs", longArrayOf(measurement.id))
                }
            }.also {
                DialogHelper.showChildDialog(this@StoredMeasurementsFragment, it)
            }
        }
    }

    companion object {

        /**
         * Menu IDs and action codes are separate sets: delete and rename reuse the values 2 and 3
         * in both, which is harmless because menu clicks and dialog answers are dispatched in
         * different callbacks.
         */
        private const val MENU_ITEM_TRACK_EDIT = 1

        private const val MENU_ITEM_DELETE = 2

        private const val MENU_ITEM_EDIT_NAME = 3

        private const val MENU_EXPORT_POI_DIALOG = 4

        private const val MENU_EXPORT_POI_FILE = 5

        private const val MENU_EXPORT_TO_JPC = 6

        private const val ACTION_DELETE = 2

        private const val ACTION_EDIT_NAME = 3
    }

    /**
     * RecyclerView.Adapter for the stored measurements.
     */
    private class StoredMeasurementsAdapter(
        ctx: Context,
        measurements: List<RecordedTrack>,
        selectionListener: SelectableListAdapter.SelectionListener
    ) : SelectableListAdapter(ctx, measurements.toMutableList<ListItem>(), selectionListener) {

        /**
         * The cache reports back once a thumbnail is ready; a known position refreshes just that
         * row, -1 refreshes the whole list, and an unchanged result refreshes nothing.
         */
        private val thumbnailRenderer = ThumbnailCache(ctx) { changed, pos ->
            if (changed) {
                if (pos != -1) notifyItemChanged(pos)
                else notifyDataSetChanged()
            }
        }

        /**
         * Starts from a fill paint, and its paint is then replaced by an outline paint; a single
         * instance is shared by every path row.
         */
        private val pathStyle = TileMapRenderer.StyleBase(
            RoutingUtils.createFillPaint(ctx),
            true,
            Color.BLUE,
            Color.BLUE
        ).apply {
            paint = RoutingUtils.createOutlinePaint(ctx)
        }

        /**
         * Same base as pathStyle, but its paint is a stroke paint with the areaStroke color and
         * the strokeWidth dimension, shared by every non-path row.
         */
        private val areaStyle = TileMapRenderer.StyleBase(
            RoutingUtils.createFillPaint(ctx),
            true,
            Color.BLUE,
            Color.BLUE
        ).apply {
            paint = RoutingUtils.createStrokePaint(ctx).apply {
                color = ContextCompat.getColor(ctx, ColorRes.areaStroke)
                strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = inflater.inflate(ResourceIdTable.storedMeasurementItem, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as ViewHolder, position)
        }

        private fun bindHolder(holder: ViewHolder, position: Int) {
            // Items are stored as ListItem and cast back to RecordedTrack. Type code 0 selects the
            // path style and the path label, and any other code selects the area style and the
            // area label.
            val item = items[position] as RecordedTrack
            val thumb = thumbnailRenderer.getPathThumbnail(
                ctx,
                item.polygon,
                holder.imageView.imageView,
                position,
                if (item.typeCode == 0) {
                    pathStyle
                } else {
                    areaStyle
                }
            )

            holder.imageView.apply {
                // A null thumbnail hides the image; both branches set visibility because recycled
                // holders keep the state of the row they showed before.
                if (thumb != null) {
                    setImageBitmap(thumb)
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            // item.time is passed to java.util.Date, which reads it as milliseconds since the
            // epoch.
            holder.dateView.text = DateFormatter.formatDateTime(java.util.Date(item.time))

            holder.typeView.text = if (item.typeCode == 0) ctx.getString(
                ResourceIds2.path
            )
            else ctx.getString(ResourceIds2.area)

            holder.nameView.text = item.getName()

            // Null, empty or whitespace-only descriptions hide the note; the other branch sets
            // both text and visibility, again because holders are recycled.
            if (item.description.isNullOrBlank()) {
                holder.noteView.visibility = View.GONE
            } else {
                holder.noteView.text = item.description
                holder.noteView.visibility = View.VISIBLE
            }

            // Lets the base adapter apply this row's checked state, using the thumbnail view as
            // the selectable image.
            bindSelection(holder, item.id, position, holder.imageView)
        }

        /**
         * The ViewHolder.
         *
         * @see RecyclerView.ViewHolder
         */
        private class ViewHolder(itemView: View) : CheckableViewHolder(itemView) {
            /**
             * Views are looked up once per holder, so binding does not repeat findViewById for
             * every row.
             */
            val imageView: SelectableImageView = itemView.findViewById(ResourceIds.thumbnail)
            val dateView: TextView = itemView.findViewById(ResourceIds.date)
            val typeView: TextView = itemView.findViewById(ResourceIds.type)
            val nameView: TextView = itemView.findViewById(ResourceIds.name)
            val noteView: TextView = itemView.findViewById(ResourceIds.description)

            /**
             * Mirrors the checked state onto each text view's selected flag, so their selected
             * styling follows the row.
             */
            override fun onCheckedChanged(checked: Boolean) {
                dateView.isSelected = checked
                typeView.isSelected = checked
                nameView.isSelected = checked
                noteView.isSelected = checked
            }
        }
    }

}
