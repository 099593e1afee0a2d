/*
 * Builds an AlertDialog that edits a waypoint's name, description, icon, optional photo and
 * folder, then writes the result back through WayPointRepository. onCreate resolves the waypoint
 * from the arguments and decides whether it is new, and onCreateDialog inflates the layout and
 * wires every listener. A ViewFlipper switches between the info page (child 0) and an icon grid
 * (child 1). Text edits, icon picks, photo imports and folder changes re-enable the OK button,
 * which starts disabled for existing waypoints. saveWayPoint inserts or updates the waypoint and
 * attaches any picked photo; a new waypoint is also added to the map overlay when the dialog is
 * hosted by TileMapActivity.
 */
package app.dialogs

import app.db.WayPointRepository
import app.map.layers.WayPointOverlay
import app.util.AppLog
import app.util.PhotoHelper
import app.util.ScreenHelper
import app.util.ViewAnimator2
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.WaypointIconFactory.MapIcon
import com.miberen.mapapp.WaypointIconFactory.MapIconCategory
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.MapItemAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miberen.mapapp.R.anim as AnimRes
import java.io.File

/**
 * Edit or create new Waypoints.
 *
 *
 * Accepted configuration parameters are:
 * <ul>
 * <li>`wp_parc` (Parcelable): Use the passed wp instead of trying to fetch it from the DB.
 * If its id is -1 a new waypoint will be added to the DB when the OK button is pressed.</li>
 * <li>`wpId` (long): Get the wp with the id from DB. Ignored if "wp_parc" is passed.</li>
 * </ul>
 */
class EditWaypointDialog : DialogFragment(), OnEditorActionListener, TextWatcher {

    companion object

    private lateinit var wpMan: WayPointRepository
    /**
     * Stays null when there are no arguments or neither key is present; onCreateDialog then shows
     * only an error message, and saveWayPoint returns early.
     */
    private var wayPoint: WayPoint? = null
    private lateinit var mapIcons: WaypointIconFactory
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var btIcon: ImageButton
    /**
     * viewSwitcherPhoto is always looked up, but btPhoto and ivPhotoThumb are assigned only when
     * the use_embedded_photos resource is true.
     */
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var folderGroup: View
    private lateinit var spFolder: AppCompatSpinner

    /**
     * Stays null until the dialog is shown, so enableSaveButton does nothing before onDialogShow
     * runs.
     */
    private var positiveButton: Button? = null
    private var isNewWayPoint = false
    /**
     * Holds the last imported photo, or the path restored from saved state; saveWayPoint attaches
     * it to the waypoint.
     */
    private var photoFile: File? = null

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires. A null uri, meaning the user cancelled, is ignored.
     */
    private val pickPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { importPhoto(it) }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Any change to the name or description makes the OK button usable again.
     */
    override fun afterTextChanged(s: Editable) = enableSaveButton(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to true, so a dialog opened without arguments counts as a new waypoint.
        isNewWayPoint = true

        wpMan = WayPointRepository.getOrCreate(requireContext())

        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("wp_parc")) {
                wayPoint = bundle.getParcelable("wp_parc")
                // An id of -1 marks a parcelled waypoint that has not been stored yet; any other
                // id is updated on save.
                isNewWayPoint = wayPoint?.id == -1L
            } else if (bundle.containsKey("wpId")) {
                val wpId = bundle.getLong("wpId")
                wayPoint = wpMan.getWayPoint(wpId)
                isNewWayPoint = false
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        val currentWayPoint = wayPoint
        // Without a waypoint, the dialog shows only the error message and has no OK button.
        if (currentWayPoint == null) {
            b.setMessage(R.string.wp_err_wp_null)
            return b.create()
        }

        val ctx = requireContext()
        val act = requireActivity()
        // A photo path saved before recreation wins over the photos stored in the database.
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_fpath")) {
            photoFile = File(savedInstanceState.getString("photo_fpath"))
        }

        // A null root is passed because the AlertDialog supplies the parent when the view is set.
        val vg = act.layoutInflater.inflate(R.layout.trk_dlg_edit_waypoint, null)

        if (isNewWayPoint) {
            val tvTitle = vg.findViewById<TextView>(R.id.title)
            tvTitle.setText(R.string.create_wp)
        }

        viewFlipper = vg.findViewById(R.id.view_flipper)

        val tvCoordinates = vg.findViewById<TextView>(R.id.coords_wgs84)
        val coordFormat = CoordinateFormatFactory.getFormatter(requireContext())
        tvCoordinates.text = coordFormat.formatUnit(currentWayPoint.getGeoPoint(), "\n")

        val rvIconPicker = vg.findViewById<RecyclerView>(R.id.list)
        mapIcons = WaypointIconFactory(act)
        btIcon = vg.findViewById(R.id.btIcon)
        btIcon.setOnClickListener { showIconPicker(act, it) }

        viewSwitcherPhoto = vg.findViewById(R.id.viewswitcherPhoto)
        if (resources.getBoolean(R.bool.use_embedded_photos)) {
            btPhoto = vg.findViewById(R.id.btPhoto)
            btPhoto.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_photo_white_24dp))
            btPhoto.setOnClickListener { onPhotoClick(it) }
            btPhoto.visibility = View.VISIBLE

            ivPhotoThumb = vg.findViewById(R.id.ivPhotoThumb)
            ivPhotoThumb.setOnClickListener { onThumbClick(it) }

            // Shows the restored photo if there is one. Otherwise, for an existing waypoint, shows
            // the first photo stored for its id.
            photoFile?.let {
                showThumbnail(ctx, it)
            } ?: run {
                if (!isNewWayPoint) {
                    val photoList = wpMan.getPhotos(currentWayPoint.id)
                    if (photoList.isNotEmpty()) {
                        val firstPhoto = photoList.first()
                        showThumbnail(ctx, File(firstPhoto.filePath))
                    }
                }
            }
        } else {
            viewSwitcherPhoto.visibility = View.GONE
        }

        vg.findViewById<View>(R.id.back_icl).setOnClickListener { onBackClick(it) }

        wpName = vg.findViewById(R.id.wp_name_et)
        wpDesc = vg.findViewById(R.id.wp_desc_et)

        val wpIcon = mapIcons.iconByCode(currentWayPoint.getType())
        if (wpIcon != null) {
            btIcon.setImageResource(wpIcon.resId)
        }

        wpName.setText(currentWayPoint.getName())
        wpDesc.setText(currentWayPoint.getDescription())
        wpDesc.setOnEditorActionListener(this)
        // The listeners are added after setText, so filling in the initial values does not enable
        // OK.
        wpName.addTextChangedListener(this)
        wpDesc.addTextChangedListener(this)

        // With desc_focused the description gets focus with its text selected; otherwise the name
        // text is selected.
        if (arguments?.getBoolean("desc_focused") == true) {
            wpDesc.selectAll()
            wpDesc.requestFocus()
        } else {
            wpName.selectAll()
        }

        spFolder = vg.findViewById(R.id.sp_folders)
        folderGroup = vg.findViewById(R.id.folder_group)
        arguments?.let { bundle ->
            if (bundle.getBoolean("show_folders")) {
                val folderList = NamedItem.buildItemList(wpMan)
                if (folderList.isNotEmpty()) {
                    spFolder.adapter = MapItemAdapter(ctx, folderList, android.R.layout.simple_spinner_item)
                    // The folder id is read from the waypoint's timestamp property, and -1 leaves
                    // the spinner at its default position.
                    val folderId = currentWayPoint.timestamp
                    if (folderId != -1L) {
                        val folderPos = folderList.indexOfFirst { it.id == folderId }
                        // indexOfFirst returns -1 when the folder is not in the list;
                        // coerceAtLeast turns that into 0, so the first item is selected. Passing
                        // false selects the item without animation.
                        spFolder.setSelection(folderPos.coerceAtLeast(0), false)
                    }
                    // The listener compares against the original folder id, so reselecting that
                    // folder changes nothing.
                    spFolder.onItemSelectedListener = FolderSpinnerListener(folderId, currentWayPoint, this)
                    folderGroup.visibility = View.VISIBLE
                }
            }
        }

        // Icon types for which the factory returns no icon are left out of the grid.
        val wpIcons = mutableListOf<MapIcon>()
        val iconTypes = WaypointIconFactory.iconsFor(MapIconCategory.Waypoint)
        for (it in iconTypes) {
            mapIcons.getIcon(it)?.let { mapIcon -> wpIcons.add(mapIcon) }
        }

        // The icon picker shows a grid of five columns.
        rvIconPicker.layoutManager = GridLayoutManager(ctx, 5)
        rvIconPicker.adapter = IconAdapter(ctx, wpIcons,  object : IconAdapter.IconClickListener {
            override fun onIconSelected(id: Int) {
                onIconPicked(id)
                showInfoPage()
            }
        })

        b.setView(vg)
        // AlertDialog dismisses itself after this handler; saveWayPoint also calls dismiss for the
        // keyboard path.
        b.setPositiveButton(R.string.ok) { di, which -> onPositiveClick(di, which) }

        val dlg = b.create()
        // The positive button exists only once the dialog is shown, so it is captured in the show
        // listener.
        dlg.setOnShowListener { di -> onDialogShow(dlg, di) }

        return dlg
    }

    /**
     * Pressing Done in the description field saves at once, and the event is consumed. Every other
     * action is passed on.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveWayPoint()
            return true
        }
        return false
    }

    /**
     * Only the photo path needs saving; the waypoint itself is rebuilt from the arguments in
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let {
            outState.putString("photo_fpath", it.absolutePath)
        }
    }

    private fun onPositiveClick(di: DialogInterface?, whichButton: Int) {
        ScreenHelper.hideKeyboard(requireContext(), wpName)
        saveWayPoint()
    }

    /**
     * An existing waypoint cannot be saved until something changes, while a new one can be saved
     * right away.
     */
    private fun onDialogShow(dialog: AlertDialog, di: DialogInterface?) {
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        if (!isNewWayPoint) {
            positiveButton?.isEnabled = false
        }
    }

    private fun enableSaveButton(enable: Boolean = true) {
        positiveButton?.isEnabled = enable
    }

    /**
     * Flips back to the info page (child 0) and fades the OK button back in.
     */
    private fun showInfoPage() {
        viewFlipper.setInAnimation(activity, AnimRes.flipIn)
        viewFlipper.setOutAnimation(activity, AnimRes.flipOut)
        viewFlipper.displayedChild = 0
        positiveButton?.let {
            ViewAnimator2.fadeIn(context, it)
        }
    }

    private fun onBackClick(view: View) {
        showInfoPage()
    }

    /**
     * Shows the icon grid (child 1) and fades out the OK button, so nothing can be saved while an
     * icon is being chosen.
     */
    private fun showIconPicker(act: FragmentActivity, view: View) {
        viewFlipper.setInAnimation(act, AnimRes.flipIn)
        viewFlipper.setOutAnimation(act, AnimRes.flipOut)
        viewFlipper.displayedChild = 1
        ViewAnimator2.fadeOut(context, positiveButton)
    }

    private fun onPhotoClick(view: View) {
        pickPhoto()
    }

    private fun onThumbClick(view: View) {
        pickPhoto()
    }

    /**
     * Sets the new type on the waypoint and updates the button image only if the factory knows the
     * code.
     */
    private fun onIconPicked(iconType: Int) {
        wayPoint?.setType(iconType)
        mapIcons.iconByCode(iconType)?.let {
            btIcon.setImageResource(it.resId)
        }
        enableSaveButton(true)
    }

    /**
     * On success, the imported file becomes photoFile, its thumbnail is shown, and OK is enabled.
     * On failure, the error message is shown as a toast if there is one.
     */
    private fun importPhoto(uri: Uri) {
        val ctx = requireContext()
        PhotoHelper.importFile(ctx, uri, object : PhotoHelper.ImportCallback {
            override fun onImported(result: Pair<Uri, File>?, errMsg: String?) {
                AppLog.d("EditWaypointDialog#onFinish result: $result")
                if (result != null) {
                    photoFile = result.second
                    showThumbnail(ctx, result.second)
                    enableSaveButton(true)
                } else if (errMsg != null) {
                    Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show()
                }
            }
        }, true)
    }

    /**
     * The thumbnail loads asynchronously at the size from DimensionHelper; a null bitmap leaves
     * the photo switcher unchanged.
     */
    private fun showThumbnail(ctx: Context, f: File) {
        val snapshotSize = DimensionHelper.getDimension(ctx)
        PhotoHelper.loadThumbnailAsync(ctx, f, "thumb_wp_", snapshotSize) {
            if (it != null) {
                applyThumbnail(it)
            }
        }
    }

    /**
     * Switches the view switcher to the thumbnail child (1) once there is a bitmap to show.
     */
    private fun applyThumbnail(bitmap: Bitmap?) {
        bitmap?.let {
            ivPhotoThumb.setImageBitmap(it)
            viewSwitcherPhoto.displayedChild = 1
        }
    }

    /**
     * Limits the system media picker to images.
     */
    private fun pickPhoto() {
        pickPhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * Name and description are trimmed before they are stored.
     */
    private fun saveWayPoint() {
        val currentWayPoint = wayPoint ?: return

        currentWayPoint.setName(wpName.text.toString().trim())
        currentWayPoint.setDescription(wpDesc.text.toString().trim())
        val act = requireActivity()

        if (isNewWayPoint) {
            // The id returned by the insert is used for the photo, because the waypoint object
            // still carries -1.
            val insertId = wpMan.insertWayPoint(currentWayPoint)

            photoFile?.let {
                wpMan.addPhoto(insertId, it)
            }

            // The host is cast to MapHost to reach the overlay manager; only a TileMapActivity
            // host gets its map updated.
            if (act is TileMapActivity) {
                val mapViewOverlayManager = (act as MapHost).getOverlayManager()
                if (mapViewOverlayManager != null) {
                    // overlay 2 holds the waypoints
                    val wpOverlay = mapViewOverlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT)
                    (wpOverlay as WayPointOverlay).addWayPoint(currentWayPoint)
                    // A visible search marker overlay is removed so the new waypoint is not hidden
                    // behind it, and then the map is redrawn.
                    val searchMarkerOverlay = mapViewOverlayManager.getMarkerOverlay()
                    if (searchMarkerOverlay?.visible == true) {
                        // drop the visible marker overlay
                        mapViewOverlayManager.removeOverlay(MapOverlayManager.OVERLAY_TYPES.MRKR_OVERLAY)
                    }
                    act.mapView.refresh()
                }
            }
            // The toast reads wayPoint again, which is the same object as currentWayPoint, falling
            // back to an empty name.
            Toast.makeText(act, act.getString(R.string.wp_msg_wp_saved, wayPoint?.getName() ?: ""), Toast.LENGTH_SHORT).show()
        } else {
            // An existing waypoint is updated in place, and any newly picked photo is added under
            // its current id.
            wpMan.updateWayPoint(currentWayPoint)
            photoFile?.let {
                wpMan.addPhoto(currentWayPoint.id, it)
            }
            Toast.makeText(act, R.string.wp_msg_wp_updated, Toast.LENGTH_SHORT).show()
        }

        // Needed because the Done-key path does not dismiss the dialog by itself.
        dialog?.dismiss()
    }

    /**
     * Assigns the selected folder to the waypoint.
     */
    class FolderSpinnerListener(private val folderId: Long, private val wayPoint: WayPoint, private val fragment: EditWaypointDialog) : OnItemSelectedListener {

        /**
         * The adapter's item id, not the position, is taken as the folder id. For example, picking
         * an item with id 7 when the waypoint started in folder 3 sets timestamp to 7 and enables
         * OK.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (id != folderId) {
                wayPoint.timestamp = id
                fragment.enableSaveButton(true)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
