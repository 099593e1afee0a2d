/*
 * Keeps a grid of tracking value views in step with a list of integer field types, fills them from
 * a tracking-service binder, and lets the user swap a field's type from a context menu. The
 * constructor reads the stored field order, pairs it with the views in the config through
 * syncViews, and prepares each view with setupView. After setTrackingService, each updateValues
 * call copies a snapshot from the binder in refreshTrackingState and then formats that snapshot
 * into every mapped view and every view registered through setViewType. replaceType and
 * restoreViews change the type-to-view map and set the dirty flag, and saveFields writes the order
 * back only while that flag is set. applyConfig swaps in another field set of the same size,
 * reusing views whose class still fits.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.db.RouteDatabase
import app.resources.ResourceIdsD
import app.resources.ResourceIdsH
import com.miberen.mapapp.R.string as StringRes
import app.util.AppLog
import app.util.Coordinate2
import app.util.Flags
import app.util.LastKnownLocator
import app.util.LocationUpdater
import app.util.Measure
import app.util.MgrsConverter
import app.util.SunTimes
import app.util.UnitFormatter
import app.util.UtmConverter
import app.util.toErrorMessage
import com.miberen.mapapp.model.Altitude
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.BearingDisplay
import com.miberen.mapapp.views.LabeledValueView
import com.miberen.mapapp.views.SpeedGaugeView
import com.miberen.mapapp.views.TextValueView
import java.util.Collections
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Manages the display-fields in the tracking-view.
 *
 * @param ctx the context.
 * @param inflater the layout-inflater.
 * @param config the config.
 * @param clickListener the click listener to react on 'special' commands.
 */
class TrackingFieldsManager(ctx: Context, inflater: LayoutInflater, config: DefaultFieldSets, private val clickListener: View.OnClickListener?) :
    View.OnCreateContextMenuListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Label class to wrap the views with a label.
     */
    class LabeledField(val label: String, val id: Int)

    /**
     * Replaced only by applyConfig; replaceView and syncViews change its views list in place, so
     * that list always matches what is in the layout.
     */
    var config: DefaultFieldSets = config
        private set

    // The types of fields that are available and need to be in the replaceable fields.
    private val availableTypes = mutableListOf(
        1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 34, 19, 18, 50, 51, 52, 71
    )

    // Field types that offer a reset command in the context menu.
    private val fixedTypes = listOf(2, 3, 4)

    // The views with the specified type.
    private var viewsByType = LinkedHashMap<Int, View>()

    // Do use fields, not keys...
    private val fields: ArrayList<Int> = ArrayList()

    // Use only the app-context to avoid memory leaks....
    private val appContext: Context
    /**
     * Reused by bindUtmCoord, which writes each conversion into utmResult instead of returning a
     * new object.
     */
    private val converter = UtmConverter()
    private val coordFormatter = MgrsConverter()
    /**
     * Views registered from outside through setViewType; updateValues refreshes these as well as
     * the mapped fields, and they take no part in field replacement.
     */
    private val viewTypes: HashMap<View, Int>
    /**
     * Holds one Measure per view, created in syncViews and passed to every UnitFormatter call for
     * that view.
     */
    private val unitByView: HashMap<View, Measure>
    /**
     * Starting values that match the defaults read from preferences in init and in
     * onSharedPreferenceChanged.
     */
    private var coordFormat: String = "pref_def_coords_latlon"
    private var coordRef: String = "epsg:4326"
    val viewFactory: ViewFactory
    private var trackingService: TrackingService.TrackingBinder? = null
    /**
     * Set by replaceType and restoreViews, cleared by saveFields and applyConfig; saveFields
     * writes nothing while it is false.
     */
    private var dirty = false
    /**
     * Built by applyCoordUnit and used by bindCoordinates; refreshCoordFormat does nothing while
     * it is null, which holds until a type 23 view has been set up.
     */
    private var activeFormat: CoordStringProvider? = null

    /**
     * Built once by getTrackInfo from the first non-null location and reused for every later
     * sunrise and sunset field.
     */
    private var trackInfo: SunTimes? = null
    private var serviceFlags = 0
    private var speed = 0f
    private var maxSpeed = 0f
    private var averageSpeed = 0.0
    private var heading = 0f
    private var orientation: Orientation? = null
    private var climbRate = 0f
    private var gradient = 0f
    private var ascent = 0f
    private var course = 0f
    private var lastLocation: Location? = null
    /**
     * Position stored at the end of the last updateValues call; the next call compares against it
     * to set locationChanged.
     */
    private var lastLongitude = 0.0
    private var lastLatitude = 0.0
    /**
     * Accuracy, altitude and every coordinate field rebind only when this is true, so they keep
     * their previous text while the position stays the same.
     */
    private var locationChanged = false
    private var altitude: Altitude? = null
    /**
     * -1 is the value that makes field 10 show "--".
     */
    private var lastFixElapsed = 0L
    private var lastDuration = 0L

    // true if there is a destination
    private var hasDestination = false

    // true if there is data to be shown regarding the track.
    private var hasTrackData = false
    private var destinationDistance = 0.0
    private var destinationMeasure: Measure? = null
    private var courseToDestination = 0f
    private var nextWaypointName: String? = null
    private var trackDistance = 0.0
    private var routeLength = 0.0
    /**
     * -1 means no route; it is set from the binder only while the track-data flag is present.
     */
    private var routeId = -1L

    private var heartRate = 0f
    private var temperature = 0f
    private var gpsStatus = 0
    private var satelliteCount = 0

    //ETA Data
    private var etaInfo: ETAInfo? = null

    // Route currently shown in the elevation profile
    private var lastElevationRouteId = -1L

    /**
     * Output holder filled by converter.toUtmFromLocation on each bindUtmCoord call.
     */
    private val utmResult = Coordinate2()

    /**
     * Reads through the lazy delegate, so EpsgProjections.getInstance runs only on first use, the
     * first time a projection field is set up.
     */
    private val formatter: EpsgProjections
        get() = mapSettingsProvider.value

    private val mapSettingsProvider: Lazy<EpsgProjections> = lazy { createMapSettings() }

    /**
     * Maps an EPSG code to the PlainDecimalFormatter created in applyUnitText; bindFormattedValue
     * casts the entry back, and a code never set up gives "--".
     */
    private val formatters = HashMap<Int, Any>()

    // Caching section
    private var sectionCache: ArrayList<FieldGroup>? = null
    private var navigationSectionCache: ArrayList<Int>? = null
    private var speedSectionCache: ArrayList<Int>? = null
    private var timeSectionCache: ArrayList<Int>? = null
    private var waypointSectionCache: ArrayList<Int>? = null

    /**
     * Order matters here: preferences must be read and optional types added before views are
     * paired and set up, because setupView reads coordFormat and coordRef.
     */
    init {
        viewFactory = ViewFactory(inflater)
        appContext = ctx.applicationContext
        coordFormatter.setSeparator(" ")
        viewsByType = LinkedHashMap()
        viewTypes = HashMap()
        unitByView = HashMap()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        // A null result leaves the field default in place.
        prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.also { coordFormat = it }
        prefs.getString("pref_def_coord_ref", "epsg:4326")?.also { coordRef = it }

        // Later changes to compass units and coordinate settings reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this)

        val appSpecifics = MapAppSpecificsProvider.get(ctx)
        val optionals = appSpecifics.getOptionalFieldTypes()
        // Optional types from the app-specific provider are added to availableTypes, so they show
        // up in the replace dialog and in getSections.
        if (null != optionals && 0 != optionals.size) {
            for (i in optionals.indices) availableTypes.add(optionals[i])
        }

        fields.clear()
        // The stored order, or config.defFields when nothing is stored, is copied into fields.
        fields.addAll(loadFieldOrder(config))

        // Pairs types with views by index and replaces any view whose class does not fit its type.
        syncViews(config.views, fields)

        // Each mapped view gets its label, units and first value; a missing view is only logged.
        val it = viewsByType.keys.iterator()
        while (it.hasNext()) {
            val type = it.next()
            val view = viewsByType[type]
            if (null != view) {
                setupView(view, type)
                bindClickListener(view)
            } else {
                AppLog.logDebug("No view found for type $type !!!")
            }
        }

    }

    /**
     * Apply the user's chosen coordinate format to the unit label of the given view.
     *
     * @param view
     */
    private fun applyCoordUnit(view: TextValueView) {
        // The formatter depends on both preferences, so it has to be rebuilt whenever either one
        // changes; refreshCoordFormat calls this for that reason.
        val df = CoordinateFormatFactory.createFormatter(appContext, coordFormat, coordRef)
        activeFormat = df

        // The unit label is left as it was when the factory returns null or the formatter has no
        // display name.
        val unitLabel = df?.getDisplayName(appContext)
        unitLabel?.also { view.unitView?.text = it }
    }

    /**
     * Apply the units and the epsg code of the given projection to the unit label.
     *
     * @param view
     * @param epsg
     */
    private fun applyUnitText(view: TextValueView, epsg: Int) {
        // Builds a label of units and CRS: with units "m" and a code string, the label reads
        // "m/epsg:" plus the code; with no code it falls back to the datum name, and with no units
        // the slash is left out.
        formatter.preloadCrs(epsg)

        // Creates one formatter per code and keeps it for bindFormattedValue.
        if (!formatters.containsKey(epsg)) {
            val f2 = CoordinateFormatFactory.PlainDecimalFormatter(appContext, epsg)
            formatters[epsg] = f2
        }

        val sb = StringBuilder()

        val units = formatter.getUnitsForEpsg(epsg)
        units?.also { sb.append(it) }

        val code = formatter.getEpsgCodeString(epsg)
        if (code != null) {
            if (sb.isNotEmpty()) sb.append("/")
            sb.append("epsg:").append(code)
        } else {
            val datum = formatter.getDatumNameForEpsg(epsg)
            if (datum != null) {
                if (sb.isNotEmpty()) sb.append("/")
                sb.append(datum)
            }
        }
        view.unitView?.text = sb.toString()
    }

    /**
     * Get the info of the last know location.
     */
    private fun lastKnownTrackInfo(): SunTimes? = LastKnownLocator.getLastKnownLocation(appContext)?.let {
        // Returns null when no last known location exists; otherwise getTrackInfo may store a
        // SunTimes as a side effect.
        getTrackInfo(it)
    }

    /**
     * Returns the information for the given location.
     */
    private fun getTrackInfo(location: Location?): SunTimes? {
        // Only the first non-null location creates a SunTimes; after that the cached object is
        // returned whatever location is passed, and a null location with nothing cached gives
        // null.
        if (null == trackInfo && null != location) {
            trackInfo = SunTimes(location)
        }
        return trackInfo
    }

    /**
     * (re)set view configuration.
     * @param view
     * @param type
     */
    private fun setupView(view: View, type: Int) {
        // Locks on the view itself. A speed gauge only gets the unit label from formatting 0.0,
        // while other views get a label and value setup, or both when the view is a labelled text
        // view.
        synchronized(view) {
            if (view is SpeedGaugeView) {
                val unitFormat = UnitFormatter.formatSpeedDefault(0.0, unitByView[view])
                view.unitLabel = unitFormat.formatUnit(appContext)
            } else {
                if (view is LabeledValueView) {
                    bindLabel(view, type)
                }

                if (view is TextValueView) {
                    setupValueView(view, type)
                }
            }
        }
    }

    /**
     * Checks if the current view is considered 'fixed'.
     * @param view
     * @return
     */
    private fun isFixedView(view: View): Boolean {
        // An unknown view maps to -1, which is not a fixed type, so it gets no reset entry.
        val type = getViewType(view)
        return isFixedType(type)
    }

    /**
     * Show a dialog to replace the field of the given view with one of the unassigned field types.
     * @param view
     * @param item
     * @return
     */
    private fun showUnitMenu(view: View, item: MenuItem): Boolean {
        // Lists the types not yet shown, sorted by label; picking one calls replaceType for the
        // type this view had when the dialog opened.
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle(appContext.getString(ResourceIds2.dlg_replace_field_title, getLabel(appContext, getViewType(view))))
        val unassignedTypes = getUnassignedFields()
        val items: MutableList<LabeledField> = mutableListOf()
        val type = getViewType(view)
        var i = 0
        val n = unassignedTypes.size
        while (i < n) {
            val field = unassignedTypes[i]
            val tf = LabeledField(getLabel(appContext, field), field)
            items.add(tf)
            i++
        }

        items.sortWith(LabelComparator())
        // Passing -1 as the checked item shows the list with nothing preselected.
        val itemNames: Array<CharSequence> = Array(items.size) { items[it].label }
        builder.setSingleChoiceItems(itemNames, -1) { dialog, which ->
            replaceType(type, items[which].id)
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
        return true
    }

    /**
     * Send the reset command that belongs to the type of the view.
     */
    private fun onCopyValueClicked(view: View, item: MenuItem): Boolean {
        // Sends the reset command for this view's type through sendTrackingCommand.
        sendCommandForView(view)
        return true
    }

    private fun createMapSettings(): EpsgProjections {
        return EpsgProjections.getInstance()
    }

    /**
     * Bind a click-listener to the action button of the view.
     * @param view
     */
    private fun bindClickListener(view: View) {
        // Without a listener nothing is bound; otherwise the view must contain the action button
        // with that id.
        val clickListener = clickListener ?: return

        val button = view.findViewById<View>(ResourceIdsD.bt_field_action) as ImageButton
        button.setOnClickListener(clickListener)
    }

    /**
     * Replace a given View in the field display.
     * @param oldView
     * @param newView
     */
    @Synchronized
    private fun replaceView(oldView: View, newView: View) {
        // The new view takes the old view's id, background, layout params and child index; it is
        // added before the old one is removed, so the stored index still points at the right slot.
        val parent = oldView.parent as ViewGroup
        val index = parent.indexOfChild(oldView)
        newView.id = oldView.id
        newView.background = oldView.background

        parent.addView(newView, index, oldView.layoutParams)
        parent.removeView(oldView)
        bindClickListener(newView)
        // Keeps config.views aligned with the layout by putting the new view at the same index;
        // views not in the list are left out.
        synchronized(config.views) {
            val idx = config.views.indexOf(oldView)
            if (-1 != idx) {
                config.views.removeAt(idx)
                config.views.add(idx, newView)
            }
        }
    }

    /**
     * Send a command to the service based on the type of the view.
     * @param view
     */
    private fun sendCommandForView(view: View) {
        val type = getViewType(view)
        sendTrackingCommand(type)
    }

    /**
     * With no text the label is cleared; it only applies when the bottom-left icon view is a
     * TextView.
     */
    private fun setBottomLeftText(view: TextValueView, text: String = "") {
        if (view.bottomLeftIconView is TextView) {
            (view.bottomLeftIconView as TextView).text = text
        }
    }

    /**
     * Shows the provider of the fix in localized form.
     */
    private fun setBottomLeftLocationText(view: TextValueView, location: Location) =
        setBottomLeftText(view, CM.getLocalizedString(location.provider))

    /**
     * Parses only strings that contain ";": "1;9;23" gives [1, 9, 23], a lone "5" gives an empty
     * list, trailing empty pieces are dropped, and a non-numeric piece throws
     * NumberFormatException.
     */
    private fun parseFieldList(fieldOrderStr: String?): ArrayList<Int> {
        val fieldOrder = ArrayList<Int>()

        if (fieldOrderStr != null && fieldOrderStr.contains(";")) {
            val ids = fieldOrderStr.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (id in ids) fieldOrder.add(id.toInt())
        }

        return fieldOrder
    }

    /**
     * Insert the actual value for that field.
     * @param fieldId
     * @param view
     */
    private fun bindValue(fieldId: Int, view: TextValueView) {
        // Formats the current snapshot for one field type; a type with no branch leaves the view
        // unchanged.
        when (fieldId) {
            1                   ->
                    view.setValue(UnitFormatter.formatSpeed(speed.toDouble(), false, true, unitByView[view]))
            2                   -> {
                // A maximum of 0 or below shows "--" rather than zero.
                if (maxSpeed > 0) view.setValue(UnitFormatter.formatSpeed(maxSpeed.toDouble(), false, true, unitByView[view])) else view.setValue("--")
            }
            3                   ->
                    view.setValue(UnitFormatter.formatSpeedDefault(averageSpeed, unitByView[view]))
            4                   ->
                    view.setValue(UnitFormatter.formatDistance(climbRate.toDouble(), unitByView[view]))
            7                   -> {
                // Accuracy is refreshed only when the position moved; a null location then clears
                // both value and provider text.
                if (locationChanged) {
                    lastLocation?.also { loc ->
                        view.setValue(UnitFormatter.formatTolerance(loc.accuracy, unitByView[view]))
                        setBottomLeftLocationText(view, loc)
                    } ?: run {
                        view.setValue("--")
                        setBottomLeftText(view)
                    }
                }
            }
            8                   -> {
                if (locationChanged) {
                    // The bottom-left text joins the fix provider and the name of the altitude
                    // reference system with "/".
                    altitude?.also { alt ->
                        val ergName: String = alt.getRefSystem().getDisplayName(appContext)
                        view.setValue(UnitFormatter.formatAltitude(alt.getAltitude(), unitByView[view]))
                        setBottomLeftText(view, CM.getLocalizedString(lastLocation?.provider) + "/" + ergName)
                    } ?: run {
                        view.setValue("--")
                        setBottomLeftText(view)
                    }
                }
            }
            9                   -> view.setValue(UnitFormatter.compassPoint(heading))
            10                  ->
                    if (lastFixElapsed != -1L) {
                        // -1 is kept as "no elapsed time" and shown as "--".
                        view.setValue(UnitFormatter.formatClock(lastFixElapsed, unitByView[view]))
                    } else {
                        view.setValue("--")
                    }
            12                  -> view.setValue(nextWaypointName ?: "--")
            14                  -> {
                val measure = destinationMeasure
                if (measure != null) view.setValue(measure) else view.setValue("--")
            }
            15                  -> {
                // Degree values are shown as a formatted string, while other units go in as a
                // Measure so the view can show the unit.
                val measure = UnitFormatter.formatAngle(courseToDestination, unitByView[view])
                if (Measure.MeasureUnit.DEGREES == measure.getUnit()) {
                    view.setValue(measure.formatWithValue(appContext))
                } else {
                    view.setValue(measure)
                }
            }
            21                  -> view.setValue(UnitFormatter.formatAcceleration(course, unitByView[view]))
            23                  ->
                    if (locationChanged) {
                        bindCoordinates(view)
                    }
            24                  -> view.setValue(UnitFormatter.formatDistance(gradient.toDouble(), unitByView[view]))
            26                  -> view.setValue(UnitFormatter.formatSpeedDefault(ascent.toDouble(), unitByView[view]))
            28                  -> view.setValue(UnitFormatter.formatAngle(heading))
            32                  -> view.setValue(UnitFormatter.formatDistanceWithUnits(trackDistance, false, unitByView[view]))
            33                  ->
                    lastLocation?.also { loc ->
                        val timespan = max(System.currentTimeMillis() - loc.time, 0L)
                        view.setValue(UnitFormatter.formatClock(timespan, unitByView[view]))
                        setBottomLeftLocationText(view, loc)
                    } ?: run {
                        view.setValue("--")
                        setBottomLeftText(view)
                    }
            34                  -> view.setValue(UnitFormatter.formatDistanceWithUnits(routeLength, false, unitByView[view]))
            40                  ->
                    if (locationChanged) {
                        bindUtmCoord(view)
                    }
            41                  ->
                    if (locationChanged) {
                        bindSecondaryCoord(view)
                    }
            50                  -> {
                // The sun fields create SunTimes from the last location if needed and stay
                // unchanged while none exists.
                if (null == trackInfo) {
                    getTrackInfo(lastLocation)
                }

                trackInfo?.let { view.setValue(it.getRiseTimeText()) }
            }
            51                  -> {
                if (null == trackInfo) {
                    getTrackInfo(lastLocation)
                }

                trackInfo?.let { view.setValue(it.getSetTimeText()) }
            }
            52                  -> {
                if (null == trackInfo) {
                    getTrackInfo(lastLocation)
                }

                trackInfo?.let { bindTrackInfo(view, it) }
            }
            56                  ->
                    if (null != etaInfo && etaInfo!!.valid) {
                        view.setValue(UnitFormatter.formatTimeOfDay(etaInfo!!.deltaTime, unitByView[view]))
                        setBottomLeftText(
                            view, if (etaInfo!!.etaMethod == ETAInfo.EtaMethod.TimeDelta) "Δ" else ""
                        )
                    } else
                        view.setValue("--")

            57                  ->
                    if (null != etaInfo && etaInfo!!.valid) {
                        view.setValue(UnitFormatter.formatClock(etaInfo!!.avgSpeed, unitByView[view]))
                        setBottomLeftText(
                            view, if (etaInfo!!.etaMethod == ETAInfo.EtaMethod.TimeDelta) "Δ" else ""
                        )
                    } else
                        view.setValue("--")

            58                  ->
                    if (lastDuration > 0)
                        view.setValue(UnitFormatter.formatClock(lastDuration, unitByView[view]))
                    else
                        view.setValue("--")

            // Sensor values are rounded to whole numbers, e.g. 72.6 shows as "73".
            60                  -> view.setValue(heartRate.roundToInt().toString())
            61                  -> view.setValue(temperature.roundToInt().toString())
            62                  -> view.setValue(gpsStatusText(gpsStatus))
            63                  -> view.setValue(satelliteCount.toString())
            70                  -> view.setValue(UnitFormatter.formatTimeOfDay(System.currentTimeMillis(), unitByView[view]))
            71                  ->
                lastLocation?.also { loc ->
                    view.setValue(UnitFormatter.formatTimeOfDay(loc.time, unitByView[view]))
                } ?: run {
                    view.setValue("--")
                }
            // Projection field types are EPSG codes and are rendered with the formatter stored for
            // that code.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    if (locationChanged) {
                        bindFormattedValue(view, fieldId)
                    }
        }

    }

    private fun bindElevationProfile(view: ElevationProfileView) {
        // Points are loaded only when track data exists and the route id differs from the one last
        // drawn; in every other call only the crosshair distance is updated and the view redrawn.
        if (hasTrackData && routeId != -1L && routeId != lastElevationRouteId) {
            lastElevationRouteId = routeId

            val rteDb = RouteDatabase.getOrCreate(appContext)
            // Throws if the database has no route for this id.
            val route = rteDb.getRoute(routeId)!!

            // Points are set only for closed routes; navigable ones use contour points and the
            // others use raw route points.
            if (route.closed) {
                val points =
                    if (route.navigable) rteDb.getContourPoints(routeId) else rteDb.getRoutePoints(routeId)

                points?.let { view.setGeoPoints(it, null) }
            }
        } else {
            view.setCrosshairDistance(appContext, routeLength)
            view.invalidate()
        }
    }

    private fun bindCourseView(view: BearingDisplay) {
        // destinationMeasure is filled in the same refreshTrackingState branch that sets
        // hasDestination, so it is non-null here.
        if (hasDestination) {
            view.setCourseToDestination(courseToDestination)
            view.setDistanceLabel(destinationMeasure!!)
            view.setHasDestination(true)
        } else {
            view.setHasDestination(false)
            (view as View).invalidate()
        }

        // Orientation is pushed only when the user has not locked it and the service reported a
        // non-zero state; self-invalidating displays redraw on their own.
        if (!view.isOrientationLocked() && serviceFlags != 0) {
            orientation?.also { orientation ->
                view.setOrientation(orientation)

                if (!view.isSelfInvalidating()) (view as View).invalidate()
            }
        }
    }

    /**
     * Empty sections are left out; the others are labelled, sorted by label and added to the
     * section cache.
     */
    private fun addSection(name: String, sectionFields: ArrayList<Int>) {
        if (sectionFields.size > 0) {
            val labeledFields = buildLabels(appContext, sectionFields)
            labeledFields.sortWith(LabelComparator())
            sectionCache?.add(FieldGroup(name, labeledFields))
        }
    }

    /**
     * Insert the current coords-string.
     */
    private fun bindCoordinates(view: TextValueView) {
        // With no location the field shows "--" and the provider text is cleared.
        lastLocation?.also { loc ->
            view.setValue(activeFormat?.formatLocationOnly(loc, " "))
            setBottomLeftLocationText(view, loc)
        } ?: run {
            view.setValue("--")
            setBottomLeftText(view)
        }
    }

    /**
     * Locks on the current formatter and rebuilds the unit label and value of the type 23 field
     * from the new preferences.
     */
    private fun refreshCoordFormat() {
        val synchObj = activeFormat ?: return

        synchronized(synchObj) {
            (viewsByType[23] as TextValueView?)?.apply {
                applyCoordUnit(this)
                bindCoordinates(this)
            }
        }
    }

    /**
     * Shows the MGRS string of the last location; positions the converter rejects show the
     * out-of-range text instead.
     */
    private fun bindSecondaryCoord(view: TextValueView) {
        val loc = lastLocation ?: run {
            view.setValue("--")
            setBottomLeftText(view)
            return
        }

        try {
            view.setValue(coordFormatter.toMgrs(loc))
            setBottomLeftLocationText(view, loc)
        } catch (e: IllegalArgumentException) {
            view.setValue(appContext.getString(ResourceIdsH.coords_out_of_range))
        }
    }

    /**
     * Navigation fields offered in the selection dialog, limited to available types.
     */
    private fun buildNavigationSection(cachedViewKeys: Set<Int>?): ArrayList<Int> = filterCached(
        navigationSectionCache,
        intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52),
        cachedViewKeys
    )

    /**
     * Call the a method to bind the values for the given coordinate format.
     *
     * @param view
     * @param epsg
     */
    private fun bindFormattedValue(view: TextValueView, epsg: Int) {
        // The "\n" separator puts the formatted parts on separate lines; a formatter error shows
        // its message in the field.
        lastLocation?.also { loc ->
            try {
                val formatProvider = formatters[epsg] as CoordStringProvider?
                val str = formatProvider?.formatLocationOnly(loc, "\n") ?: "--"
                view.setValue(str)
                setBottomLeftLocationText(view, loc)
            } catch (e: IllegalArgumentException) {
                view.setValue(e.toErrorMessage())
            }
        } ?: run {
            view.setValue("--")
            setBottomLeftText(view)
        }
    }

    /**
     * The gauge gets the speed in display units and is redrawn.
     */
    private fun bindSpeed(view: SpeedGaugeView) {
        view.speed = UnitFormatter.convertSpeed(speed.toDouble())
        view.invalidate()
    }

    /**
     * Coordinate and projection types offered as one selection section.
     */
    private fun buildSpeedSection(cachedViewKeys: Set<Int>?): ArrayList<Int> = filterCached(
        speedSectionCache,
        intArrayOf(23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992),
        cachedViewKeys
    )

    /**
     * Shows sunrise and sunset on two lines, each after an arrow.
     */
    private fun bindTrackInfo(view: TextValueView, trackInfo: SunTimes) {
        view.setValue("↑ " + trackInfo.getRiseTimeText() + "\n" + "↓ " + trackInfo.getSetTimeText())
    }

    /**
     * Insert the current UTM-coords-string.
     */
    private fun bindUtmCoord(view: TextValueView) {
        // Builds zone, band, easting and northing: zone 32, band U, easting 500000.4 and northing
        // 5400000.6 give "32 U 500000" and "5400001" on the next line.
        val loc = lastLocation ?: run {
            view.setValue("--")
            setBottomLeftText(view)
            return
        }
        try {
            converter.toUtmFromLocation(loc, utmResult)
            val sb = StringBuilder()
            sb.append(utmResult.getZone()).append(" ").append(utmResult.getLatitudeBand()).append(" ").append(utmResult.getEasting().roundToInt())
                .append("\n").append(utmResult.getNorthing().roundToInt())
            view.setValue(sb.toString())
            setBottomLeftLocationText(view, loc)
        } catch (e: IllegalArgumentException) {
            view.setValue(appContext.getString(ResourceIdsH.coords_out_of_range))
        }
    }

    /**
     * Load the field order for this configuration.
     */
    private fun loadFieldOrder(config: DefaultFieldSets): ArrayList<Int> {
        // The stored order comes from the preferences file of this config; if none is stored, the
        // default list itself is returned and the callers copy it.
        val prefs = prefsFor(config)
        val fieldOrderStr = prefs.getString("tm_fields", null)
        return if (fieldOrderStr == null) {
            config.defFields
        } else parseFieldList(fieldOrderStr)
    }

    /**
     * Waypoint and route fields, limited to available types.
     */
    private fun buildWaypointSection(cachedViewKeys: Set<Int>?): ArrayList<Int> = filterCached(
        waypointSectionCache,
        intArrayOf(14, 15, 16, 12, 31, 32, 34, 56, 57, 30),
        cachedViewKeys
    )

    /**
     * Recomputes when there is no cache or when an exclusion set is given; otherwise the cached
     * list is returned as is.
     */
    private fun filterCached(cached: ArrayList<Int>?, requestedFields: IntArray, cachedViewKeys: Set<Int>?): ArrayList<Int> =
        if (cached == null || cachedViewKeys != null) filterFields(requestedFields, cachedViewKeys)
        else cached

    /**
     * Keeps the requested order: [2, 26, 10, 24] with 10 excluded and all available gives [2, 26,
     * 24].
     */
    private fun filterFields(requestedFields: IntArray, cachedViewKeys: Set<Int>?): ArrayList<Int> {
        val arrayList = ArrayList<Int>()
        for (field in requestedFields) {
            if (availableTypes.contains(field) && (cachedViewKeys == null || !cachedViewKeys.contains(field))) arrayList.add(field)
        }
        return arrayList
    }

    /**
     * Fixed types are the ones that get a reset menu entry and reset command.
     */
    fun isFixedType(type: Int): Boolean = fixedTypes.contains(type)

    /**
     * Status 0 to 2 map to fixed English text; any other value uses the localized not-available
     * string.
     */
    private fun gpsStatusText(gpsStatus: Int): String = when (gpsStatus) {
        0    -> "Out of service"
        1    -> "Unavailable"
        2    -> "Available"
        else -> appContext.getString(StringRes.not_available)
    }

    /**
     * All preferences are per configuration. So make sure to have one prefs file per configuration.
     * @return
     */
    private fun prefsFor(config: DefaultFieldSets): SharedPreferences {
        // Each config has its own private preferences file, named by prefsName.
        return appContext.getSharedPreferences(config.prefsName, Context.MODE_PRIVATE)
    }

    /**
     * Time-related fields, limited to available types.
     */
    private fun buildTimeSection(cachedViewKeys: Set<Int>?): ArrayList<Int> = filterCached(
        timeSectionCache,
        intArrayOf(2, 26, 10, 24),
        cachedViewKeys
    )

    /**
     * Get fields that currently are not assigned.
     * @return
     */
    private fun getUnassignedFields(): ArrayList<Int> {
        // Keeps the order of availableTypes, so the dialog list depends on the label sort in
        // showUnitMenu.
        val unassignedFields = ArrayList<Int>()
        val fields = viewsByType.keys
        val it: Iterator<Int> = availableTypes.iterator()
        while (it.hasNext()) {
            val field = it.next()
            if (!fields.contains(field)) {
                unassignedFields.add(field)
            }
        }
        return unassignedFields
    }

    /**
     * Refresh the values used locally.
     */
    private fun refreshTrackingState() {
        // Copies the binder state into fields; a RemoteException stops the copy where it happened,
        // so fields before that point hold new values and later ones keep old values.
        trackingService?.also { service ->
            try {
                serviceFlags = service.state
                speed = service.currentSpeed
                maxSpeed = service.speedMax
                averageSpeed = service.speedAverage
                ascent = service.speedMaxMoving
                altitude = service.altitudeInfo
                heading = service.gpsBearing
                orientation = service.orientation
                climbRate = service.tripDist
                gradient = service.trackDist.toFloat()
                course = service.acceleration
                lastLocation = service.lastLocation

                val curFixTime = service.trackElapsedMs
                val duration = service.movingTimeMs

                lastFixElapsed = curFixTime
                lastDuration = duration

                // The destination branch runs when Flags.hasFlag reports this mask in the state
                // bits.
                hasDestination = Flags.hasFlag(serviceFlags, 3584)

                if (hasDestination) {
                    destinationDistance = service.distanceToTarget
                    courseToDestination = service.bearingToTarget
                    nextWaypointName = service.getTargetLabel()
                    val nativeUnits = false
                    destinationMeasure = UnitFormatter.formatDistanceWithUnits(destinationDistance, nativeUnits, null)
                    trackDistance = service.navDistanceRemaining
                    etaInfo = service.etaInfo

                    // Route id and remaining length are refreshed only while this flag is present;
                    // otherwise they keep earlier values.
                    hasTrackData = Flags.hasFlag(serviceFlags, 3072)
                    if (hasTrackData) {
                        routeId = service.startTime
                        routeLength = service.routeDistanceRemaining
                    }
                } else {
                    // Without a destination, distance, measure, waypoint name, ETA data and track
                    // data are cleared, while trackDistance, routeLength and routeId are left as
                    // they were.
                    destinationDistance = 0.0
                    destinationMeasure = null
                    nextWaypointName = null
                    etaInfo = null
                    hasTrackData = false
                }
            } catch (e: RemoteException) {
                AppLog.logErrorTagged(e)
            }

        }
    }

    /**
     * Bind the label/header of the field.
     * @param view
     * @param type
     */
    private fun bindLabel(view: LabeledValueView, type: Int) {
        // the compass fields show the selected compass unit.
        if (type == 18 || type == 19) {
            // Compass fields show the compass unit chosen at this moment in their unit label.
            view.unitView?.text = LocationUpdater.getUnitLabel(appContext, UnitFormatter.compassUnit)
        }
        var label = ""
        // Types 18, 19, 22 and 64 get an empty label; every other type gets its text from
        // getLabel.
        if (type != 18 && type != 19 && type != 22 && type != 64) {
            label = getLabel(appContext, type)
        }
        view.labelView.text = label
    }

    /**
     * (Re)setup the value view.
     * @param view
     * @param type
     */
    private fun setupValueView(view: TextValueView, type: Int) {
        //Delete prev. unit label
        view.unitView?.text = ""

        // The cast requires every value view to be an AdjustingTextView; kind 1 truncates long
        // text in the middle on one scrolling line.
        val valueView = view.valueView as AdjustingTextView
        valueView.typeface = Typeface.DEFAULT_BOLD

        when (viewFactory.getViewKind(type)) {
            0 -> valueView.setHorizontallyScrolling(false)
            1 -> {
                valueView.ellipsize = TextUtils.TruncateAt.MIDDLE
                valueView.setHorizontallyScrolling(true)
            }
        }

        // Every field starts as "--" until the first update fills it.
        valueView.text = "--"

        when (type) {
            8                   -> view.unitView?.text = CM.getLocalizedString("gps")
            10                  -> {
                view.unitView?.text = appContext.getString(ResourceIds2.unit_time)
                view.setTypicalValueViewTextLength(5)
            }
            23                  -> {
                applyCoordUnit(view)
                bindCoordinates(view)
            }
            33                  -> view.unitView?.text = appContext.getString(ResourceIds2.unit_time)
            40                  -> {
                view.unitView?.text = "m/WGS84"
                bindUtmCoord(view)
            }
            41                  -> {
                view.unitView?.text = "m/WGS84"
                bindSecondaryCoord(view)
            }
            50                  -> {
                view.unitView?.text = appContext.getString(ResourceIds2.unit_local_time)
                // The result is not used here; the call matters because getTrackInfo stores
                // trackInfo, which the next line reads.
                if (null == trackInfo) lastKnownTrackInfo()
                trackInfo?.let { valueView.text = it.getRiseTimeText() }
            }
            51                  -> {
                view.unitView?.text = appContext.getString(ResourceIds2.unit_local_time)
                if (null == trackInfo) lastKnownTrackInfo()
                trackInfo?.let { valueView.text = it.getSetTimeText() }
            }
            56, 57, 58          -> view.unitView?.text = appContext.getString(ResourceIds2.unit_time)
            60                  -> view.unitView?.text = "Watt"
            61                  -> view.unitView?.text = "Cals"
            63                  -> view.unitView?.text = "#"
            70                  -> view.unitView?.text = appContext.getString(ResourceIds2.unit_time)
            71                  -> view.unitView?.text = appContext.getString(ResourceIds2.unit_time)
            // EPSG-code fields get their CRS unit label and first value; reflective creation
            // errors are only logged.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    try {
                        applyUnitText(view, type)
                        bindFormattedValue(view, type)
                    } catch (e: IllegalAccessException) {
                        AppLog.logErrorTagged(e)
                    } catch (e: InstantiationException) {
                        AppLog.logErrorTagged(e)
                    }
        }

    }

    /**
     * Add the view-type.
     * @param view
     * @param type
     */
    fun setViewType(view: View, type: Int) {
        // Guards the map because updateValues walks it while views may be added or removed.
        synchronized(viewTypes) {
            viewTypes.put(view, type)
        }
    }

    /**
     * Replace one field type with another one. This will automatically recreate the view based on the view type
     * of the new type if the current view does not fit.
     * @param baseType
     * @param newType
     */
    @Synchronized
    fun replaceType(baseType: Int, newType: Int) {
        // Replacing a type with itself does nothing; a type not present in fields still triggers a
        // refresh and marks the order dirty.
        if (baseType == newType) return

        val tIdx = fields.indexOf(baseType)
        if (tIdx != -1) {
            fields[tIdx] = newType
            val currView = viewsByType.remove(baseType)
            if (null != currView) {
                val currViewClazz: Class<*> = currView.javaClass
                val newViewClazz = viewFactory.getViewClass(newType)

                // A view of the right class is kept and only set up again; otherwise a new view is
                // created and swapped into the layout and into config.views.
                if (currViewClazz == newViewClazz) {
                    viewsByType.put(newType, currView)
                    setupView(currView, newType)
                }
                // install a completely new view.
                else {
                    val newView = viewFactory.createView(appContext, newType)
                    replaceView(currView, newView)

                    viewsByType.put(newType, newView)
                    setupView(newView, newType)
                }
            } else {
                AppLog.logDebug("the used view was null !!!")
            }
        }

        // Fills the new field at once, then marks the order as needing saveFields.
        updateValues()

        dirty = true
    }

    fun sendTrackingCommand(type: Int) {
        // Does nothing without a bound service; RemoteException is logged and ignored.
        val ts = trackingService ?: return
        try {
            when (type) {
                // Field types 2, 3 and 4 reset the tracking bits 2, 4 and 1; every other type
                // sends nothing.
                2 -> ts.resetTrackingBits(2)
                3 -> ts.resetTrackingBits(4)
                4 -> ts.resetTrackingBits(1)
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTagged(e)
        }
    }

    @Synchronized
    fun restoreViews() {
        // Returns unchanged when there are no defaults or fewer defaults than views; otherwise it
        // pairs the defaults with the current views and sets all of them up again.
        val currentViews = config.views
        val defFields = config.defFields

        if (defFields.isEmpty() || defFields.size < currentViews.size) return

        fields.clear()
        fields.addAll(defFields)
        syncViews(currentViews, fields)

        for ((type, view) in viewsByType) setupView(view, type)

        dirty = true
    }

    /**
     * The flags are ignored; every update refreshes all fields.
     */
    fun onTrackingUpdate(flags: Int) = updateValues()

    /**
     * Apply the given configuration to the manager.
     * @param configuration
     */
    @Synchronized
    fun applyConfig(configuration: DefaultFieldSets) {
        // Both field sets must have the same number of entries, or an IllegalArgumentException is
        // thrown before anything changes.
        val newFields = loadFieldOrder(configuration)
        val oldViewsKeys = viewsByType.keys

        if (oldViewsKeys.size != newFields.size) {
            throw IllegalArgumentException(
                "The given configuration does not have the same amount of views (${oldViewsKeys.size} != ${newFields.size})!"
            )
        }

        // If we have a new prefs-base-name than save those fields prior to changing the configuration.
        if (configuration.prefsName != config.prefsName) {
            // Saves under the old prefsName while config still points to the old set, so the
            // pending order is not lost.
            saveFields()
        }

        val count = newFields.size
        val newViewsByType = LinkedHashMap<Int, View>()

        // Works by position: slot i moves from fields[i] to newFields[i], reusing the view when
        // its class fits the new type.
        for (i in 0 until count) {
            val oldType = fields[i]
            val newType = newFields[i]
            val oldView = viewsByType.remove(oldType)
            // Check if new and old view are of the same type. If this is not the case than install a new view.
            if (oldType != newType) {
                val newViewClazz = viewFactory.getViewClass(newType)
                // A slot whose old type has no mapped view throws here.
                if (oldView!!.javaClass == newViewClazz) {
                    // Just reuse the existing view for the new type.
                    newViewsByType.put(newType, oldView)
                    setupView(oldView, newType)
                }
                // install a completely new view.
                else {
                    val newView = viewFactory.createView(appContext, newType)
                    replaceView(oldView, newView)

                    newViewsByType.put(newType, newView)
                    setupView(newView, newType)
                }
            }
            // a view should be present if this was the case!
            else {
                if (null != oldView) newViewsByType.put(newType, oldView)
            }
        }

        // The new order is installed as already saved, so dirty is cleared.
        fields.clear()
        fields.addAll(newFields)
        viewsByType = newViewsByType
        config = configuration

        dirty = false
    }

    fun setTrackingService(service: TrackingService.TrackingBinder) {
        trackingService = service
    }

    fun saveFields() {
        // Writes only after a change; e.g. fields [1, 9, 23] are stored as "1;9;23", the form
        // parseFieldList reads back.
        if (!dirty) return

        val prefs = prefsFor(config)
        val count = fields.size

        val sb = StringBuilder()
        var i = 0
        for (field in fields) {
            sb.append(field.toString())
            if (i < count - 1) {
                sb.append(";")
            }
            i++
        }

        val editor = prefs.edit()
        editor.putString("tm_fields", sb.toString())
        // apply writes to disk in the background; the in-memory preferences are updated at once.
        editor.apply()
        dirty = false
    }

    fun removeViewType(view: View) {
        synchronized(viewTypes) {
            viewTypes.remove(view)
        }
    }

    /** Resets the values the service keeps for the resettable fields. */
    fun resetValues() {
        // Sends the reset command for each fixed type in turn.
        for (type in fixedTypes) sendTrackingCommand(type)
    }

    /**
     * Read-only view backed by the live list, so optional types added later are visible too.
     */
    fun getAvailableTypes(): Collection<Int> = Collections.unmodifiableCollection(availableTypes)

    /**
     * A forced rebuild leaves out types already on screen; a first build without force lists all
     * available types, and later calls return the cached groups.
     */
    fun getSections(ctx: Context, forceRebuild: Boolean): ArrayList<FieldGroup> {
        if (null == sectionCache || forceRebuild) {
            sectionCache = ArrayList()
            val cachedViewKeys: Set<Int>? = if (forceRebuild) getViewKeys() else null
            addSection(ctx.getString(ResourceIds2.section_name_navigation), buildNavigationSection(cachedViewKeys))
            addSection(ctx.getString(ResourceIds2.wn_time), buildTimeSection(cachedViewKeys))
            addSection(ctx.getString(ResourceIds2.wn_wp) + " / " + ctx.getString(StringRes.label_scope_route), buildWaypointSection(cachedViewKeys))
            addSection(ctx.getString(ResourceIds2.wn_speed), buildSpeedSection(cachedViewKeys))
        }
        return sectionCache!!
    }

    /**
     * Order matters: the snapshot is refreshed first, then locationChanged is computed against the
     * stored position, the views are bound, and only after that is the new position stored.
     */
    fun updateValues() {
        refreshTrackingState()

        // The first call compares against 0,0, so any real fix counts as a change.
        lastLocation?.also { loc ->
            locationChanged = loc.latitude != lastLatitude || loc.longitude != lastLongitude
        } ?: run {
                locationChanged = false
            }

        for ((fieldId, view) in viewsByType) {
            try {
                updateView(fieldId, view)
            } catch (e: RemoteException) {
                AppLog.logErrorTagged(e)
            }
        }

        // Externally registered views are refreshed after the mapped fields, with the same binding
        // rules.
        if (viewTypes.isNotEmpty()) {
            for ((view, type) in viewTypes) {
                try {
                    updateView(type, view)
                } catch (e: RemoteException) {
                    AppLog.logErrorTagged(e)
                }
            }
        }

        // The position is stored only when it moved, so the next call compares against the last
        // position that changed.
        if (null != lastLocation && locationChanged) {
            lastLongitude = lastLocation!!.longitude
            lastLatitude = lastLocation!!.latitude
        }
    }

    /**
     * Text views get their value from bindValue, labelled wrappers delegate by the type of their
     * inner view, and other views are only redrawn.
     */
    protected fun updateView(type: Int, item: View) {
        if (item is TextValueView) {
            bindValue(type, item)
        } else if (item is LabeledValueView) {
            val view = item.valueView
            when (view) {
                is BearingDisplay -> bindCourseView(view)
                is SpeedGaugeView -> bindSpeed(view)
                is ElevationProfileView -> bindElevationProfile(view)
            }
        } else if (item is SpeedGaugeView) {
            bindSpeed(item)
        } else if (item is BearingDisplay) {
            bindCourseView(item)
        } else {
            item.invalidate()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        // The replace entry is always added; its handler opens the dialog of unassigned types for
        // the pressed view.
        val units = menu.add(Menu.NONE, 349892, Menu.NONE, TextHelper.getStringWithSuffix(appContext, ResourceIds2.cm_replace_field, "…"))
        units.setOnMenuItemClickListener { item: MenuItem ->
            showUnitMenu(v, item)
        }
        // The reset entry appears only for fixed types and sends that type's reset command.
        if (isFixedView(v)) {
            val copyValue = menu.add(
                Menu.NONE, 349893, Menu.NONE, ResourceIds2.cm_reset_field
            )
            copyValue.setOnMenuItemClickListener { item: MenuItem ->
                onCopyValueClicked(v, item)
            }
        }
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Null preferences or keys are ignored, and keys not listed below do nothing.
        if (sp == null || key == null) return

        when (key) {
            "cb_units_compass_list" -> {
                // The stored unit id is a string parsed to Int, with "10" as the default; fields
                // 19, 18 and 15 get the new unit label when they are labelled views.
                val unitId = sp.getString(key, "10")?.toInt() ?: 10
                for (type in listOf(19, 18, 15)) {
                    val label = viewsByType[type]
                    if (null != label && label is LabeledValueView) {
                        label.unitView?.text = LocationUpdater.getUnitLabel(appContext, unitId)
                    }
                }
            }
            "pref_def_coord_ref"    -> {
                // Stores the new coordinate reference and rebuilds the coordinate field.
                sp.getString("pref_def_coord_ref", "epsg:4326")?.also {
                    coordRef = it
                    refreshCoordFormat()
                }
            }
            "pref_def_coord_format" -> {
                sp.getString("pref_def_coord_format", "pref_def_coords_latlon")?.also {
                    coordFormat = it
                    refreshCoordFormat()
                }
            }
        }
    }

    /**
     * Linear search over the mapped views; -1 when the view is not mapped.
     */
    fun getViewType(view: View): Int {
        val it = viewsByType.entries.iterator()
        while (it.hasNext()) {
            val next = it.next()
            if (next.value == view) {
                return next.key
            }
        }
        return -1
    }

    /**
     * Live key set of the map; it changes with replaceType, but applyConfig swaps in a new map
     * that this set does not follow.
     */
    fun getViewKeys(): Set<Int> = viewsByType.keys

    /**
     * Pairs types and views by index up to the shorter list; a view of the wrong class is replaced
     * in both list and layout, and each mapped view gets a fresh Measure.
     */
    private fun syncViews(newViews: ArrayList<View>, newFields: ArrayList<Int>) {
        viewsByType.clear()

        val count = minOf(newViews.size, newFields.size)

        for (i in 0 until count) {
            val type = newFields[i]
            var view = newViews[i]
            val viewClazz = viewFactory.getViewClass(type)

            if (viewClazz != view.javaClass) {
                val newView = viewFactory.createView(appContext, type)
                newViews[i] = newView
                replaceView(view, newView)
                view = newView
            }
            viewsByType.put(type, view)
            unitByView.put(view, Measure())
        }
    }

    /**
     * A titled group of selectable fields, as built by getSections.
     */
    class FieldGroup(
        val name: String,
        val tmFields: ArrayList<LabeledField>
    )

    /**
     * Plain String.compareTo, so the order follows character codes and capitals sort before lower
     * case.
     */
    private class LabelComparator : Comparator<LabeledField> {
        fun compareLabels(lt1: LabeledField, lt2: LabeledField): Int = lt1.label.compareTo(lt2.label)

        override fun compare(o1: LabeledField, o2: LabeledField): Int = compareLabels(o1, o2)
    }

    /**
     * Label lookup shared by the instance and by callers that have no manager.
     */
    companion object FieldLabels {

        /** The labels of the field types (GroupDialogHelper names them so). */
        val labelProvider: FieldLabels
            get() = this

        /**
         * EPSG-code types take their names from EpsgProjections; any type with no branch gets the
         * localized not-available text.
         */
        fun getLabel(ctx: Context, type: Int): String {
            return when (type) {
                1                      -> ctx.getString(ResourceIds2.label_speed)
                2                      -> ctx.getString(ResourceIds2.label_speed_max)
                3                      -> ctx.getString(ResourceIds2.label_speed_avg)
                4                      -> ctx.getString(ResourceIds2.label_distance)
                5                      -> ctx.getString(ResourceIds2.label_timespan_moving)
                6                      -> ctx.getString(ResourceIds2.label_speed_max_moving)
                7                      -> ctx.getString(ResourceIds2.label_accuracy)
                40                     -> ctx.getString(ResourceIds2.label_utm)
                41                     -> ctx.getString(ResourceIds2.label_mgrs)
                70                     -> ctx.getString(ResourceIds2.label_time_of_day)
                71                     -> ctx.getString(ResourceIds2.label_location_time)
                3347, 3348             -> EpsgProjections.getInstance().getEpsgName(ctx, type)
                8                      -> ctx.getString(ResourceIds2.label_altitude)
                9                      -> ctx.getString(ResourceIds2.label_heading)
                10                     -> ctx.getString(ResourceIds2.label_elapsed_time)
                12                     -> ctx.getString(StringRes.label_next_waypoint)
                26                     -> ctx.getString(ResourceIds2.label_speed_max_moving)
                28                     -> ctx.getString(ResourceIds2.label_heading_degrees)
                2193, 2263, 3006, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    EpsgProjections.getInstance().getEpsgName(ctx, type)
                14                     -> ctx.getString(ResourceIds2.label_dest_distance)
                15                     -> ctx.getString(ResourceIds2.label_dest_course)
                16                     -> ctx.getString(ResourceIds2.label_route_info)
                18                     -> ctx.getString(ResourceIds2.label_compass)
                19                     -> ctx.getString(StringRes.label_bearing)
                20                     -> ctx.getString(ResourceIds2.label_service_status)
                21                     -> ctx.getString(ResourceIds2.label_acceleration)
                22                     -> ctx.getString(ResourceIds2.label_track_provider)
                23                     -> ctx.getString(ResourceIds2.label_coordinates)
                24                     -> ctx.getString(ResourceIds2.label_length) + " (" + ctx.getString(ResourceIds2.label_scope_track) + ")"
                32                     -> ctx.getString(ResourceIds2.label_distance_remaining)
                33                     -> ctx.getString(ResourceIds2.label_fix_age)
                34                     -> ctx.getString(ResourceIds2.label_length) + " (" + ctx.getString(StringRes.label_scope_route) + ")"
                50                     -> ctx.getString(StringRes.label_sunrise)
                51                     -> ctx.getString(StringRes.label_sunset)
                52                     -> ctx.getString(ResourceIds2.label_sunrise_sunset)
                55                     -> ctx.getString(ResourceIds2.label_elevation_profile)
                56                     -> "ETA"
                57                     -> "ETR"
                58                     -> ctx.getString(ResourceIds2.label_moving_time)
                60                     -> "Watts"
                61                     -> "Calories"
                62                     -> "GPS Status"
                63                     -> "#Sat"
                64                     -> ctx.getString(ResourceIds2.label_heart_rate)
                else                   -> ctx.getString(StringRes.not_available)
            }
        }

        /**
         * Keeps the input order; callers sort the result themselves.
         */
        private fun buildLabels(context: Context, fields: ArrayList<Int>): ArrayList<LabeledField> {
            val count = fields.size
            val tmFields = ArrayList<LabeledField>()
            for (i in 0 until count) {
                val id = fields[i]
                val tf = LabeledField(getLabel(context, id), id)
                tmFields.add(tf)
            }
            return tmFields
        }
    }


}
