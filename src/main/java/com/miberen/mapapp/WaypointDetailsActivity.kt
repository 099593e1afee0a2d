/*
 * Shows one stored waypoint, loaded by the "wp.id" intent extra, with a collapsing header (icon,
 * name, description), its formatted coordinates, altitude, a map preview and two switches. The
 * repository wpMan supplies the waypoint and its photos, and it calls back onRouteChanged so the
 * header follows edits made in dialogs. The listener is added in onCreate and removed in
 * onDestroy. One content slot, R.id.content_frag, holds a tagged map, photo or progress fragment,
 * and each show method first removes the one findContentFragment finds. Menu items and confirm
 * dialogs share integer action codes that lead to delete, photo, export, elevation and navigation
 * actions.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.db.WayPointRepository
import app.dialogs.CoordinateFormatDialogFragment
import app.dialogs.EditWaypointDialog
import app.dialogs.ItemActionFragment
import app.dialogs.ConfirmDialog
import app.dialogs.SelectionDialogFragment
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import app.util.DialogHelper
import app.util.AppLog as Logger
import app.util.PhotoHelper
import app.util.TextUtils2
import app.util.UnitFormatter
import app.util.Measure
import app.util.openInGoogleNavigation
import app.util.openInMaps
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import app.dialogs.ProgressDialogFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Implements the callbacks of the animated map fragment, the repository, the selection and confirm
 * dialogs, the photo fragment and the tile preview, so each of them reports back to this activity
 * directly.
 */
class WaypointDetailsActivity : AppCompatActivity(), AnimatedMapViewFragment.WaypointActionListener,
    RouteChangeListener , SelectionDialogFragment.SelectionListener, ConfirmDialog.Callback,
    ViewPhotoFragment.Callback, TileMapPreviewFragment.TapListener {

    companion object

    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var headerView: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var ivBg: ImageView

    /**
     * Shared repository from getOrCreate. It is the source of the change events handled in
     * onRouteChanged and is internal, so other code in the module can reach it.
     */
    internal lateinit var wpMan: WayPointRepository
    private lateinit var mapIcons: WaypointIconFactory

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. A null uri means the picker was
     * dismissed, and nothing happens.
     */
    private val photoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let { attachPhoto(it) }
    }

    /**
     * Null when the id extra is missing (-1) or no waypoint is found. In that case onCreate sets
     * up only the header views, and every action guarded by waypoint?. does nothing.
     * onRouteChanged replaces the value on reload.
     */
    internal var waypoint: WayPoint? = null

    /**
     * Set after a successful elevation lookup. While it is true, onPrepareOptionsMenu disables
     * item 8 ("get altitude"). The value is not saved across recreation.
     */
    private var elevationLoaded = false

    /**
     * Chooses in onImageReady between the in-app photo viewer and sharing the image.
     */
    private val useInternalViewer = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_details_layout)

        // Insets are applied to the content root only when the helper reports edge-to-edge mode.
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val root = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(root)
            enableEdgeToEdge()
        }

        collapsingToolbarLayout = findViewById(R.id.toolbar_layout)
        // -1 marks a missing extra, and loadWayPoint returns null for it.
        val wpId = intent.getLongExtra("wp.id", -1)

        headerView = findViewById(R.id.header_view)
        ivBg = findViewById(R.id.iv_bg)

        // Name and description share one listener. openDescriptionEditor compares the clicked view
        // with tvDesc to decide whether the description field gets focus.
        val onDescriptionClickListener = View.OnClickListener { openDescriptionEditor(wpId, it) }

        tvName = findViewById<TextView>(R.id.tv_name).apply {
            setOnClickListener(onDescriptionClickListener)
        }
        tvDesc = findViewById<TextView>(R.id.tv_description).apply {
            setOnClickListener(onDescriptionClickListener)
        }
        tvAlt = findViewById(R.id.tv_altitude)
        viewFlipper = findViewById(R.id.vf_alt)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mapIcons = WaypointIconFactory(this)

        wpMan = WayPointRepository.getOrCreate(this)
        // Registered before loading so that later updates arrive through onRouteChanged.
        wpMan.addListener(this)
        val wp = loadWayPoint(wpId)
        waypoint = wp
        if (wp != null) {
            updateHeader(wp)
            val formatter = CoordinateFormatFactory.getFormatter(applicationContext)
            val tvPos = findViewById<TextView>(R.id.tv_pos).apply {
                text = formatter.formatCoordinatesWithContext(
                    this@WaypointDetailsActivity, wp.latitude, wp.longitude, " "
                )
                setOnClickListener { openLocationPicker(wp, it) }
            }
            // After recreation the fragment manager restores the previous content fragment, so the
            // content is chosen only on first creation. This also avoids picking a new random
            // photo on rotation.
            if (savedInstanceState == null) {
                // One of the stored photos is picked at random. If its file is missing or empty,
                // the animated map is shown instead. If building the share uri throws, the error
                // is logged and the map is shown.
                val photoFile = pickExistingPhotoFile(wpMan.getPhotos(wp.id))
                if (photoFile != null) {
                    try {
                        showPhotoFragment(PhotoHelper.getShareUri(this, photoFile))
                    } catch (e: Exception) {
                        Logger.logErrorTagged(e)
                        showMapFragment()
                    }
                } else {
                    showMapFragment()
                }
            }
            // The flipper's child 1 holds the elevation button, and child 0 shows the altitude
            // text. fetchElevation switches back to child 0 on success.
            if (wp.hasAltitude()) {
                tvAlt.text = UnitFormatter.formatAltitude(wp.altitude.toDouble(), null).formatWithValue(this)
            } else {
                viewFlipper.displayedChild = 1
                findViewById<Button>(R.id.bt_elevation).apply {
                    setOnClickListener {
                        onElevationClick(wp, it)
                    }
                }
            }
            (supportFragmentManager.findFragmentById(R.id.sfmfWPMap) as TileMapPreviewFragment).apply {
                createInitConfig(this@WaypointDetailsActivity, wp.latitude, wp.longitude, 12)?.let {
                    it.showZoomControls = true
                    it.blockTouch = true
                    applyInitConfig(this@WaypointDetailsActivity, it)

                    setRouteTapListener(this@WaypointDetailsActivity)
                }

                showWaypoint(wp)
            }
            // The favorite switch mirrors the waypoint's read-only flag. isChecked is set before
            // the listener is attached, so the initial value does not trigger a save.
            val swFav = findViewById<SwitchCompat>(R.id.sw_fav).apply {
                isChecked = wp.isReadOnly()
                setOnCheckedChangeListener { _, isChecked ->
                    onFavoriteToggled(wp, isChecked)
                }
            }
            findViewById<View>(R.id.im_fav).setOnClickListener {
                showFavoriteHint(swFav, it)
            }
            // Mirrors the active flag. Its listener is also attached after isChecked is set, for
            // the same reason.
            findViewById<SwitchCompat>(R.id.sw_loc).apply {
                isChecked = wp.isActive()
                setOnCheckedChangeListener { _, isChecked ->
                    onShowOnMapToggled(wp, isChecked)
                }
            }
            // the hint is anchored at the favorite switch
            findViewById<View>(R.id.im_loc).setOnClickListener {
                showMapHint(swFav, it)
            }
        }
    }

    /**
     * Returns null for the -1 sentinel without querying the repository; any other id goes to
     * getWayPoint.
     */
    private fun loadWayPoint(id: Long): WayPoint? {
        var res: WayPoint? = null
        if (id != -1L) {
            res = wpMan.getWayPoint(id)
        }
        return res
    }

    /**
     * Item ids are the action codes handled in onOptionsItemSelected. Codes 7 and 9 are also
     * passed as the confirm dialogs' action codes, so onDialogPositive sees the same numbers.
     * Share (5) and save (10) sit in an export submenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.common_view)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 2, Menu.NONE, "${getString(R.string.common_photo)}\u2026")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 7, Menu.NONE, R.string.clear_photos)
        menu.add(Menu.NONE, 8, Menu.NONE, R.string.get_altitude)
        val mSub = menu.addSubMenu(R.string.export)
        mSub.add(Menu.NONE, 5, Menu.NONE, R.string.common_share)
        mSub.add(Menu.NONE, 10, Menu.NONE, R.string.common_save)
        menu.add(Menu.NONE, 15, Menu.NONE, R.string.nav_app_default)
        menu.add(Menu.NONE, 14, Menu.NONE, R.string.nav_app_google)
        menu.add(Menu.NONE, 9, Menu.NONE, R.string.common_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    /**
     * Runs each time the menu is shown, so the enabled states follow the current content fragment.
     * Photo items are enabled only while the photo fragment is present, for example after
     * attachPhoto succeeds and until clearing photos swaps the map back in.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        var enablePhotoMenus = false
        val fPhoto = supportFragmentManager.findFragmentByTag("frag_photo")
        if (fPhoto != null) {
            enablePhotoMenus = true
        }

        // enable or disable photo related menu items
        menu.findItem(7)?.isEnabled = enablePhotoMenus
        menu.findItem(6)?.isEnabled = enablePhotoMenus

        // enable or disable 'get elevation'
        menu.findItem(8)?.isEnabled = !elevationLoaded

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returns null for an empty list. Otherwise only the randomly chosen entry is checked; if its
     * file is missing or zero bytes, the result is null and no other entry is tried.
     */
    private fun pickExistingPhotoFile(wpPhotoInfos: List<WayPointRepository.WayPointPhoto>): File? {
        return if (wpPhotoInfos.isNotEmpty()) {
            val file = File(wpPhotoInfos.random().filePath)
            if (file.exists() && file.length() > 0) {
                file
            } else null
        } else null
    }

    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    /**
     * Reacts only to a WAYPOINT change that names exactly one id matching the shown waypoint. For
     * example, ids [42] with waypoint.id 42 reloads, while [42, 43] or another route type is
     * ignored. Only the header is refreshed; coordinates, altitude and switches keep their values.
     */
    override fun onRouteChanged(type: RouteChangeListener.RouteType, ids: LongArray) {
        // if the displayed waypoint was updated, reload it
        if (type == RouteChangeListener.RouteType.WAYPOINT && ids.size == 1) {
            waypoint?.apply {
                if (ids[0] == id) {
                    waypoint = wpMan.getWayPoint(ids[0])
                    updateHeader(waypoint)
                }
            }
        }
    }

    /**
     * Shows the type's icon, or clears the image when the type code has no icon. A blank
     * description falls back to the hint string, so the tappable description view always shows
     * text.
     */
    private fun updateHeader(wp: WayPoint?) {
        if (wp == null) return

        val mi = mapIcons.iconByCode(wp.getType())
        if (mi != null) {
            ivBg.setImageResource(mi.resId)
        } else {
            ivBg.apply {
                setImageBitmap(null)
            }
        }

        collapsingToolbarLayout.title = wp.getName()
        tvName.text = wp.getName()

        tvDesc.text = if (wp.getDescription().isNullOrBlank()) getString(R.string.hint_description)
        else wp.getDescription()
    }

    /**
     * Finds the fragment in the content slot by tag, checking map, then photo, then progress, and
     * returns the first match.
     */
    private fun findContentFragment(fm: FragmentManager): Fragment? {
        return fm.findFragmentByTag("frag_map")
            ?: fm.findFragmentByTag("frag_photo")
            ?: fm.findFragmentByTag("frag_progress")
    }

    /**
     * Replaces the content slot with a new animated map fragment. Its fullscreen icon depends on
     * the portrait_mode resource.
     */
    private fun showMapFragment() {
        val f = AnimatedMapViewFragment().apply {
            val args = Bundle().apply {

                putDouble("zoomStart", 16.01)
                putDouble("zoomEnd", 16.45)

                putBoolean("fav_bt_show", true)
                val favImgRes = if (this@WaypointDetailsActivity.resources.getBoolean(R.bool.portrait_mode))
                    R.drawable.ic_baseline_fullscreen_24px else R.drawable.ic_baseline_fullscreen_exit_24px
                putInt("fav_bt_res_id", favImgRes)

                // The starting waypoint is passed only when one is loaded.
                waypoint?.apply {
                    putParcelable("startWp", this)
                }
            }
            arguments = args
            // A click on the map opens the waypoint in the full map activity.
            clickListener = View.OnClickListener { onMapFragmentClick(it) }
        }

        // The remove and the add happen in one transaction, so they are applied together.
        supportFragmentManager.beginTransaction().also { ft ->
            findContentFragment(supportFragmentManager)?.let {
                ft.remove(it)
            }
            ft.add(R.id.content_frag, f, "frag_map")
            ft.commit()
        }
    }

    private fun onMapFragmentClick(view: View) {
        openWayPointView()
    }

    /**
     * If a photo fragment already exists, the new uri is loaded into it. Otherwise a new one is
     * faded into the slot in place of the current fragment. Either way the fragment is returned,
     * but a new one is attached only once the asynchronous commit runs.
     */
    internal fun showPhotoFragment(photoUri: Uri): ViewPhotoFragment {
        var f = supportFragmentManager.findFragmentByTag("frag_photo")
        if (f == null || f !is ViewPhotoFragment) {
            f = ViewPhotoFragment().apply {
                val args = Bundle().apply {
                    putString("photo_uri", photoUri.toString())
                }
                arguments = args
            }

            supportFragmentManager.beginTransaction().also { ft ->

                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

                findContentFragment(supportFragmentManager)?.let {
                    ft.remove(it)
                }

                ft.add(R.id.content_frag, f, "frag_photo")
                ft.commit()
            }
        } else {
            f.loadPhoto(photoUri)
        }
        return f
    }

    /**
     * Receives the result of the scale-type selection dialog. The chosen index is mapped to an
     * ImageView scale type for the shown photo; if no photo fragment is present, nothing happens.
     */
    override fun onActionResult(actionCode: Int, selected: Int, returnData: Intent?) {
        val photoFragment = supportFragmentManager.findFragmentByTag("frag_photo") as ViewPhotoFragment?
        photoFragment?.apply {
            setScaleType(PhotoHelper.toScaleType(selected))
        }
    }

    fun onCancelled(actionCode: Int) {
        // do nothing
    }

    /**
     * Action codes match those put into the confirm dialogs: 7 clears the photos and 9 deletes the
     * waypoint.
     */
    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            7 -> deleteWayPoint()
            9 -> waypoint?.also { wp ->
                TextUtils2.ellipsize(wp.getName(), 16, true)
                // The delete runs on the IO dispatcher in a scope not tied to this activity's
                // lifecycle, so it keeps running after finish() below.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO, DeleteWaypointAction(this@WaypointDetailsActivity, wp))
                }

                // the store tells its listeners (the lists) of the deletion; the older build also set
                WaypointListFragment.setPendingReload(true)

                finish()
            }
        }
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {
        // do nothing
    }

    fun onNeutralButtonClicked(actionCode: Int) {
        // do nothing
    }

    override fun onRoutesDeleted(type: RouteChangeListener.RouteType, ids: LongArray) {
        // do nothing
    }

    /**
     * Each handled case returns true; unknown ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            1 -> {
                openWayPointView()
                return true
            }
            // Clearing photos needs confirmation. Action 7 returns through onDialogPositive to
            // deleteWayPoint.
            7 -> {
                ConfirmDialog().apply {
                    val args = Bundle().apply {
                        putString("title", this@WaypointDetailsActivity.getString(R.string.clear_photos))
                        putString("msg", this@WaypointDetailsActivity.getString(R.string.are_you_sure))
                        putString("bt.pos.txt", this@WaypointDetailsActivity.getString(R.string.common_delete))
                        putInt("action", 7)
                    }
                    arguments = args

                    DialogHelper.showDialog(supportFragmentManager, this)
                }
                return true
            }
            6 -> {
                val f = supportFragmentManager.findFragmentByTag("frag_photo") as ViewPhotoFragment?
                f?.getPhotoUri()?.also { photoUri ->
                    PhotoHelper.viewImage(this, photoUri)
                }
                return true
            }
            // Share and save open the same item action dialog for this one waypoint. export_only
            // is true only for save (10).
            5, 10 -> {
                waypoint?.also { wp ->
                    ItemActionFragment().apply {
                        val args = Bundle().apply {
                            putBoolean("export_only", item.itemId == 10)
                            putInt("dbItemType", 0)
                            putLongArray("dbItemIDs", longArrayOf(wp.id))
                        }
                        arguments = args

                        DialogHelper.showDialogSafely(this@WaypointDetailsActivity, this)
                    }
                }
                return true
            }
            11 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO, ShareWaypointsAction(this@WaypointDetailsActivity))
                    Toast.makeText(this@WaypointDetailsActivity, R.string.done, Toast.LENGTH_SHORT).show()
                }
                return true
            }
            // Lists the scale type names; the chosen index comes back in onActionResult.
            12 -> {
                SelectionDialogFragment().apply {
                    arguments = Bundle().apply {
                        putStringArray("slct.arr", PhotoHelper.scaleTypeNames())
                    }

                    DialogHelper.showDialogSafely(this@WaypointDetailsActivity, this)
                }
                return true
            }
            8 -> {
                waypoint?.also { wp ->
                    fetchElevation(wp)
                }
                return true
            }
            2 -> {
                pickPhoto()
                return true
            }
            // Deleting needs confirmation. The dialog's action 9 leads to the background delete
            // and finish in onDialogPositive.
            9 -> {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", this@WaypointDetailsActivity.getString(R.string.common_delete))
                        putString("msg", this@WaypointDetailsActivity.getString(R.string.are_you_sure))
                        putString("bt.pos.txt", this@WaypointDetailsActivity.getString(R.string.common_delete))
                        putInt("action", 9)
                    }

                    DialogHelper.showDialogSafely(this@WaypointDetailsActivity, this)
                }
                return true
            }
            15 -> {
                waypoint?.also { wp ->
                    wp.openInMaps(this)
                }
                return true
            }
            14 -> {
                waypoint?.also { wp ->
                    wp.openInGoogleNavigation(this)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes only the waypoint's stored photos, not the waypoint itself, then swaps the slot back
     * to the map.
     */
    private fun deleteWayPoint() {
        waypoint?.also { wp ->
            wpMan.deletePhotos(wp.id)
            showMapFragment()
        }
    }

    /**
     * Starts the map activity supplied by MapAppSpecificsProvider with a view intent that lists
     * only this waypoint's id.
     */
    private fun openWayPointView() {
        waypoint?.also { wp ->
            val intent = Intent(this, MapAppSpecificsProvider.get(this).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", longArrayOf(wp.id))
            startActivity(intent)
        }
    }

    /**
     * Request code 125 retries the photo picker once the permission is granted. A denial or an
     * empty result, as from a cancelled request, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                125 -> pickPhoto()
            }
        }
    }

    /**
     * Limits the picker to images. The result reaches photoPickerLauncher and then attachPhoto.
     */
    private fun pickPhoto() {
        photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }


    override fun onFavButtonClick() {
        pickPhoto()
    }

    /**
     * The viewer gets a title (the waypoint name, or the generic photo label when no waypoint is
     * loaded) and the uri. The thumbnail path is added only when that file exists.
     */
    override fun onImageReady(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?) {
        if (useInternalViewer) {
            val intent = Intent(this, ViewPhotoActivity::class.java)
            if (thumbnailFile != null && thumbnailFile.exists()) {
                intent.putExtra("thumb_fpath", thumbnailFile.absolutePath)
            }
            val title = waypoint?.getName() ?: getString(R.string.common_photo)
            intent.putExtra("title", title)
            intent.putExtra("photo_uri", contentUri.toString())
            startActivity(intent)
        } else {
            if (contentUri == null) return
            PhotoHelper.shareImage(this, contentUri)
        }
    }


    /**
     * Puts the progress fragment into the content slot, then imports and scales the picked image.
     * The callback removes the progress fragment first. A null result or any error message shows a
     * toast. Only a result without an error shows the photo and records the imported file for the
     * waypoint.
     */
    private fun attachPhoto(data: Uri) {
        showProgressFragment()

        Logger.d("WayPointDetailsActivity: onActivityResult data: $data")
        PhotoHelper.importFile(this, data, object : PhotoHelper.ImportCallback {
            override fun onImported(res: Pair<Uri, File>?, errorMessage: String?) {
                Logger.d("WayPointDetailsActivity: onFinish result: $res")

                hideProgress()
                if (res == null) {
                    Toast.makeText(this@WaypointDetailsActivity, errorMessage
                            ?: "The photo uri is null !", Toast.LENGTH_SHORT).show()
                } else if (errorMessage != null) {
                    Toast.makeText(this@WaypointDetailsActivity, errorMessage, Toast.LENGTH_SHORT).show()
                } else {
                    showPhotoFragment(res.first)
                    waypoint?.also {
                        wpMan.addPhoto(it.id, res.second)
                    }
                }
            }
        }, importAndScale = true)
    }

    /**
     * The flag is set on the shared object before the save is launched on a main-thread scope.
     */
    private fun onFavoriteToggled(wp: WayPoint, favorite: Boolean) {
        wp.setReadOnly(favorite)

        CoroutineScope(Dispatchers.Main).launch(block = SaveWaypointCoroutine(wp, this))

    }

    /**
     * Opens the coordinate format dialog for the waypoint's point; the clicked view is not used.
     */
    private fun openLocationPicker(wp: WayPoint, view: View) {
        CoordinateFormatDialogFragment().apply {
            val args = Bundle().apply {
                putParcelable("gpoint", wp.getGeoPoint())
            }
            arguments = args

            DialogHelper.showDialogSafely(this@WaypointDetailsActivity, this)
        }
    }

    /**
     * Passes only the id, and the dialog receives no waypoint object. A tap on the description,
     * rather than the name, adds desc_focused.
     */
    private fun openDescriptionEditor(id: Long, view: View) {
        EditWaypointDialog().apply {
            val args = Bundle().apply {
                putLong("wpId", id)
                if (view == tvDesc) {
                    putBoolean("desc_focused", true)
                }
            }
            arguments = args

            DialogHelper.showDialogSafely(this@WaypointDetailsActivity, this)
        }
    }

    private fun showFavoriteHint(sw: SwitchCompat, view: View) {
        Snackbar.make(sw, R.string.hint_stop_on_map, Snackbar.LENGTH_LONG).show()
    }

    private fun showMapHint(sw: SwitchCompat, view: View) {
        Snackbar.make(sw, R.string.hint_location_switch, Snackbar.LENGTH_LONG).show()
    }

    /**
     * With 10 or more stop waypoints counted, switching on is refused:
     * DisableStopLocationsDialogFragment is shown with the limit in its subtitle, and the flag
     * stays unchanged. For example, a count of 10 with showOnMap true shows the dialog, while a
     * count of 9 saves. Switching off is not checked against the limit.
     */
    private fun onShowOnMapToggled(wp: WayPoint, showOnMap: Boolean) {
        if (showOnMap && wpMan.countAutostopWayPoints() >= 10L) {
            val dialog: DialogFragment = app.jpc.ui.DisableStopLocationsDialogFragment()
            dialog.arguments = Bundle().apply {
                putString("subtitle", getString(R.string.max_x_number_of_locations_reached, 10))
            }
            DialogHelper.showDialog(supportFragmentManager, dialog)
            return
        }
        wp.setActive(showOnMap)

        CoroutineScope(Dispatchers.Main).launch(block = UpdateWaypointCoroutine(this, wp))

    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        openWayPointView()
        return true
    }

    /**
     * Queries the web service at the waypoint. On a response, the first element of "result"
     * supplies "height", which is set on the object, stored as alt with hasAlt 1, and displayed.
     * If the button page was showing, the flipper moves to the value; otherwise a toast confirms.
     * Parse errors are only logged, and sign-in failures show their message.
     */
    private fun fetchElevation(wp: WayPoint) {
        WebApiClient.queryByGeoPoint(this, wp, { jso ->
            try {
                val result = jso.getJSONArray("result")
                val obj = result.getJSONObject(0)
                if (obj != null && obj.has("height")) {
                    val height = obj.getDouble("height")
                    wp.setAltitude(height.toFloat())
                    wpMan.updateValues(wp.id, ContentValues().apply {
                        put("alt", height)
                        put("hasAlt", 1)
                    })
                    tvAlt.text = UnitFormatter.formatAltitude(wp.altitude.toDouble(), null).formatWithValue(this)

                    if (viewFlipper.displayedChild != 0) {
                        viewFlipper.displayedChild = 0
                    } else
                        Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show()
                    // Disables menu item 8 from the next menu preparation onward.
                    elevationLoaded = true
                }
            } catch (e: Exception) {
                Logger.logErrorTagged(e)
            }
        }, object : SignInListener {
            override fun onSignInFailed(errorCode: SignInListener.SignInError, message: String?) {
                Toast.makeText(this@WaypointDetailsActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun onElevationClick(wp: WayPoint, view: View) {
        fetchElevation(wp)
    }

    /**
     * Swaps the slot to the progress fragment with a fade and passes a scrim color as an argument.
     * hideProgress removes it by tag.
     */
    private fun showProgressFragment() {
        ProgressDialogFragment().also { f ->
            val args = Bundle().apply {
                putInt("bg_scrim", Color.parseColor("#99000000"))
            }
            f.arguments = args

            supportFragmentManager.also { fm ->
                fm.beginTransaction().also { ft ->
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    findContentFragment(fm)?.let {
                        ft.remove(it)
                    }

                    ft.add(R.id.content_frag, f, "frag_progress").commit()
                }
            }
        }
    }

    /**
     * Does nothing when no progress fragment is present, so repeated calls are harmless.
     */
    internal fun hideProgress() {
        supportFragmentManager.apply {
            findFragmentByTag("frag_progress")?.also { f ->
                beginTransaction().remove(f).commit()
            }
        }
    }

}
