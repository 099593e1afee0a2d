/*
 * Row or column of on-map data field views whose values refresh once a second. The constructor
 * inflates one field per column from computeColumns. attach then binds a TrackingFieldsManager
 * built from the field set that matches the navigation mode, wires each field's taps and
 * long-presses and starts the refresh. The refresh is a main-looper Handler message 1 that queues
 * itself again; stopUpdates, a GONE visibility and some popup actions remove it. Long-pressing a
 * field opens a popup whose actions work on the type stored in selectedIndex, and show and hide
 * animate the whole container.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.miberen.mapapp.DefaultFieldSets as DatafieldSource
import com.miberen.mapapp.DefaultFieldSets.RecordFieldSet as DefaultSource
import com.miberen.mapapp.DefaultFieldSets.GeoTrackFieldSet as GotoSource
import com.miberen.mapapp.DefaultFieldSets.LocationFieldSet as LocateMeSource
import com.miberen.mapapp.DefaultFieldSets.NavigationFieldSet as NavigationSource
import com.miberen.mapapp.DefaultFieldSets.RouteFieldSet as P2PRouteSource
import com.miberen.mapapp.RouteModeKeys.NavMode
import com.miberen.mapapp.TrackingFieldsManager as DatafieldController
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.TrackingService.TrackingBinder
import app.dialogs.MultiChoiceDialogFragment
import com.miberen.mapapp.R.bool as ResourceFlags
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ViewAnimator2

/**
 * On-Map [LinearLayout]
 */
class OnMapDatafieldContainer(context: Context, attr: AttributeSet) : LinearLayout(context, attr),
    View.OnClickListener {

    companion object {
        private const val ID_SELECT = 1
        private const val ID_RESET = 2
        private const val ID_HIDE = 3
        private const val ID_CHOOSE = 4
        private const val ID_DONE = 5

        /**
         * Derives the field count and a field height from the x value of
         * DeviceUtils.getScreenSize. Landscape uses x/6 and 6 or 5 columns; portrait divides by 6
         * or 4, takes 75% of that and uses 4 or 3 columns, with fixed font size picking the larger
         * count. Example: portrait, x = 1080, no fixed font size gives 1080/4 = 270, times 0.75 =
         * 202 after truncation, and 3 columns.
         */
        fun computeColumns(ctx: Context): ColumnConfig {
            val res = ctx.resources
            val columnConfig = ColumnConfig()
            columnConfig.landscape = res.getBoolean(ResourceFlags.is_landscape)

            val fixedFontSize = res.getBoolean(AppResources.fixed_font_size)

            val pt = DeviceUtils.getScreenSize(ctx)

            if (columnConfig.landscape) {
                columnConfig.height = (pt.x / 6f).toInt()
                columnConfig.columns = if (fixedFontSize) 6 else 5
            } else {
                columnConfig.height =
                    (pt.x / (if (fixedFontSize) 6f else 4f)).toInt()
                columnConfig.height = (columnConfig.height * 0.75f).toInt()
                columnConfig.columns = if (fixedFontSize) 4 else 3
            }

            return columnConfig
        }
    }

    class ColumnConfig {
        var columns = 0

        var height = 0

        var landscape = false
    }

    /**
     * Field views in creation order; every field set from createSource gets this same list.
     */
    private val childViews = ArrayList<View>()

    /**
     * When set, show and hide slide toward this side; when null they fade.
     */
    internal var positionInfo: ViewAnimator2.Side? = null

    private val columnCount: Int

    /**
     * Any message with an odd what updates the values and queues message 1 again after 1000 ms, so
     * the loop runs until message 1 is removed.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if ((msg.what and 1) == 1) {
                datafieldController?.updateValues()
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    /**
     * Mode the current field set was built for; attach compares against it to decide whether to
     * apply a new one.
     */
    private var mode: NavMode = NavMode.Undefined

    var datafieldController: DatafieldController? = null
        private set

    private var activity: AppCompatActivity? = null

    /**
     * Set by show and cleared by hide as soon as they are called, separately from the view's
     * visibility.
     */
    var shown = false
        private set
    /**
     * Holds what getViewType returned for the long-pressed field; the select and reset actions and
     * the reset item's presence use it.
     */
    private var selectedIndex = 0

    init {
        val res = this.resources
        val landscape = res.getBoolean(ResourceFlags.is_landscape)
        orientation = if (landscape) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        val columnConfig = computeColumns(context)
        columnCount = columnConfig.columns
        // weightSum equals the field count and each field has weight 1 with zero size along the
        // layout axis, so the fields share the length equally.
        weightSum = columnCount.toFloat()
        val dist = res.getDimensionPixelOffset(DimenRes.datafield_spacing)
        for (i in 0 until columnCount) {
            val v = inflate(context, ResourceIdTable.datafield, null)
            v.id = View.generateViewId()
            val params: LayoutParams = if (landscape) {
                LayoutParams(LayoutParams.MATCH_PARENT, 0).apply {
                    // Spacing goes only between fields: the first gets no leading margin, each
                    // later one gets datafield_spacing, so 3 fields with 8 px spacing get 0, 8, 8.
                    topMargin = if (i == 0) 0 else dist
                    bottomMargin = 0
                    leftMargin = 0
                    rightMargin = dist
                    weight = 1f
                }
            } else {
                LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
                    topMargin = 0
                    bottomMargin = dist
                    leftMargin = if (i == 0) 0 else dist
                    rightMargin = 0
                    weight = 1f
                }
            }
            this.addView(v, params)
            childViews.add(v)
        }
    }

    /**
     * Undefined and any mode not listed here get DefaultSource.
     */
    private fun createSource(mode: NavMode): DatafieldSource = when (mode) {
        NavMode.Goto -> GotoSource(context, childViews)
        NavMode.P2PRouteNavigation -> P2PRouteSource(context, childViews)
        NavMode.Navigation -> NavigationSource(context, childViews)
        NavMode.LocateMe -> LocateMeSource(context, childViews)
        else -> DefaultSource(context, childViews)
    }

    /**
     * Passes a short tap on a field on as a click on its parent, which must be a View for the
     * cast.
     */
    private fun clickParent(v: View) {
        val parent = v.parent as View
        parent.performClick()
    }

    /**
     * Does nothing until attach has stored the activity and created the controller.
     */
    private fun showPopupMenu(v: View) {
        val act = activity ?: return
        val dfController = datafieldController ?: return

        selectedIndex = dfController.getViewType(v)

        val popup = PopupMenu(context, v)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                ID_SELECT -> {
                    //show dialog
                    GroupDialogHelper.showExpandableDialog(
                        act,
                        dfController,
                        selectedIndex,
                        2310
                    )

                    true
                }

                ID_RESET -> {
                    dfController.sendTrackingCommand(selectedIndex)
                    true
                }

                // Pauses the refresh, has the controller reset its values, then restarts the loop
                // with a single message.
                ID_HIDE -> {
                    popup.dismiss()
                    //pause updates while the values are reset
                    handler.removeMessages(1)
                    dfController.resetValues()
                    handler.sendEmptyMessage(1)
                    true
                }

                ID_CHOOSE -> {
                    showSelectionDialog()
                    true
                }

                // Stops the refresh before hiding; show does not restart it, so startUpdates or
                // attach has to send message 1 again.
                ID_DONE -> {
                    handler.removeMessages(1)
                    hide()
                    true
                }

                else -> false
            }
        }

        val menu = popup.menu
        menu.add(0, ID_SELECT, 0, TextHelper.getStringWithSuffix(context, ResourceIds2.menu_select, "…"))
        // The reset item appears only when the controller reports the selected type as fixed.
        if (datafieldController?.isFixedType(selectedIndex) == true) {
            menu.add(0, ID_RESET, 0, ResourceIds2.menu_reset)
        }
        menu.add(0, ID_CHOOSE, 0, ResourceIds2.menu_choose)
        menu.add(0, ID_HIDE, 0, ResourceIds2.menu_hide)
        menu.add(0, ID_DONE, 0, ResourceIds2.menu_done)
        popup.show()
    }

    /**
     * Keeps only the available types the controller reports as fixed, as parallel arrays where the
     * label at index i belongs to the type at index i, and opens a multi-choice dialog with them.
     * Needs both controller and activity set, which holds when reached from the popup.
     */
    private fun showSelectionDialog() {
        val availableTypes = datafieldController!!.getAvailableTypes()
        val fixedTypes = ArrayList<Int>()
        val fixedLabels = ArrayList<String>()
        availableTypes.forEach { type ->
            if (datafieldController!!.isFixedType(type)) {
                fixedTypes.add(type)
                fixedLabels.add(DatafieldController.getLabel(context, type))
            }
        }

        val mcdf = MultiChoiceDialogFragment()
        mcdf.arguments = Bundle().apply {
            putString("title", activity!!.getString(ResourceIds2.choose_datafields))
            putString("bt.pos.txt", activity!!.getString(ResourceIds2.choose_datafields))
            putStringArray("slct.arr", fixedLabels.toTypedArray())
            putInt("action", 4)
            putIntArray("slct.retvals.arr", fixedTypes.toIntArray())
        }

        DialogHelper.showDialogSafely(activity, mcdf)
    }

    /**
     * Slides out toward positionInfo if set, otherwise fades; shown is cleared as soon as the
     * animation call returns.
     */
    fun hide() {
        val pi = positionInfo
        if (pi == null) ViewAnimator2.fadeOut(context, this)
        else ViewAnimator2.slideOut(context, this, pi)

        shown = false
    }

    /**
     * True only when the view is VISIBLE and show ran more recently than hide.
     */
    val isDisplayed: Boolean
        get() = visibility == View.VISIBLE && shown

    /**
     * Must run before the popup works. The first call builds the controller; later calls keep it
     * and apply a new field set only when the mode differs from the stored one. Each call then
     * passes the service on, rewires the field listeners and sends message 1 to start the refresh.
     */
    fun attach(activity: AppCompatActivity, service: TrackingBinder, mode: NavMode) {
        this.activity = activity

        if (datafieldController == null) {
            val source = createSource(mode)
            datafieldController = DatafieldController(
                context,
                activity.layoutInflater,
                source,
                this
            )
        } else {
            if (this.mode != mode) {
                datafieldController!!.applyConfig(createSource(mode))
            }
        }
        this.mode = mode

        datafieldController?.setTrackingService(service)

        for (view in childViews) {
            view.isClickable = true
            view.isLongClickable = true
            view.setOnClickListener { clickParent(it) }
            view.setOnLongClickListener {
                showPopupMenu(it)
                true
            }
        }

        handler.sendEmptyMessage(1)
    }

    fun show() {
        val pi = positionInfo
        if (pi == null) ViewAnimator2.fadeIn(context, this)
        else ViewAnimator2.slideIn(context, this, pi)

        shown = true
    }

    fun startUpdates() {
        handler.sendEmptyMessage(1)
    }

    /**
     * Stops the refresh and, if a controller exists, has it save its fields.
     */
    fun stopUpdates() {
        handler.removeMessages(1)
        datafieldController?.saveFields()
    }

    override fun onClick(v: View) {
        val parent = v.parent as View
        showPopupMenu(parent)
    }

    /**
     * Only GONE stops the refresh; INVISIBLE leaves the loop running.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.GONE) handler.removeMessages(1)
        super.setVisibility(visibility)
    }
}
