/*
 * Lets the user edit a route's name and description and, when folders exist, pick a parent folder.
 * onCreate loads the route by the "_id" argument and reads the mode flags. onCreateDialog then
 * builds the view, fills in the fields and wires the buttons. The positive button, or the Done
 * action on the description field, calls onSubmit. Depending on store_with_on_finish_listener,
 * onSubmit either hands the values to the hosting activity's listener or writes them back to the
 * route through RouteDatabase. The views, parentFolderId, extras and okButton are assigned while
 * the dialog is built and read at submit time, so onCreateDialog must run before any submit.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.db.RouteDatabase
import com.miberen.mapapp.R.string as AppStrings
import app.route.RouteInfo
import app.util.AppLog
import app.util.ScreenHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.ui.MapItemAdapter

/**
 * The fragment is its own text watcher and editor-action listener, so both edit fields report to
 * the same afterTextChanged and onEditorAction below.
 */
class EnterNameDialogFragment : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {
    private lateinit var etName: EditText
    private lateinit var etDesc: EditText
    /**
     * Stays null until the dialog's show listener runs, so text changes before the dialog is shown
     * have no effect.
     */
    private var okButton: Button? = null
    private lateinit var spFolder: AppCompatSpinner
    private lateinit var folderGroup: View

    private lateinit var routeMan: RouteDatabase
    /**
     * Stays null when no "_id" argument is given; saveRoute then updates nothing but still shows
     * the saved toast and dismisses.
     */
    private var route: RouteInfo? = null
    private var extras: Bundle? = null
    /**
     * Chooses between two modes: delivering the result to the activity listener, or saving the
     * route directly. It also sets whether OK starts out enabled.
     */
    private var storeWithListener: Boolean = false
    private var action: Int = -1
    /**
     * Stays -1 until the spinner reports a selection, and is sent as -1 when there are no folder
     * items.
     */
    private var parentFolderId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()

        routeMan = RouteDatabase.getOrCreate(ctx)

        // Without arguments the defaults hold: route is null, storeWithListener is false and
        // action is -1.
        arguments?.apply {
            if (containsKey("_id")) {
                val id = getLong("_id")
                route = routeMan.getRoute(id)
            }

            storeWithListener = getBoolean("store_with_on_finish_listener", false)
            action = getInt("action", -1)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val builder = AlertDialog.Builder(ctx)
        val inflater = layoutInflater
        val dlgView = inflater.inflate(R.layout.dlg_enter_name, null)
        etName = dlgView.findViewById(R.id.name)
        etDesc = dlgView.findViewById(R.id.desc)
        folderGroup = dlgView.findViewById(R.id.folder_group)
        spFolder = dlgView.findViewById(R.id.folder)

        route?.let {
            etName.setText(it.getName())
            etDesc.setText(it.notes)
        }

        val args = arguments
        // The name field is set from the route first, and a suggested name then overwrites only
        // that field. A value from saved state wins over one from the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            etName.setText(savedInstanceState.getString("name.sug"))
        } else if (args != null && args.containsKey("name.sug")) {
            etName.setText(args.getString("name.sug"))
        }


        // The spinner gets an adapter, and the folder group is made visible, only when the item
        // list is non-empty.
        val items = NamedItem.buildItemList(routeMan)
        if (items.isNotEmpty()) {
            spFolder.adapter = MapItemAdapter(ctx!!, items, android.R.layout.simple_spinner_item)
            spFolder.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the adapter's item id, not the list position.
                    parentFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            folderGroup.visibility = View.VISIBLE
        }

        // An edit in either field enables OK through afterTextChanged.
        etName.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)

        etDesc.setOnEditorActionListener(this)

        builder.setView(dlgView)
        builder.setPositiveButton(
            R.string.save
        ) { dialog, which ->
            ScreenHelper.hideKeyboard(ctx!!, etName)
            onSubmit()
        }

        arguments?.apply {
            if (getBoolean("show_open_settings_bt")) {
                builder.setNeutralButton(
                    AppStrings.openSettings
                ) { _, _ ->
                    try {
                        // The settings activity class is named in a string resource and looked up
                        // by reflection. If the class is missing, the error is logged and nothing
                        // opens.
                        val intent = Intent(
                            ctx,
                            Class.forName(getString(R.string.settings_activity_class))
                        )
                        activity?.startActivity(intent)
                    } catch (e: ClassNotFoundException) {
                        AppLog.logError(e)
                    }
                }
            }

            if (containsKey("title")) {
                builder.setTitle(getString("title"))
            }
            if (containsKey("cnclbl")) {
                builder.setCancelable(getBoolean("cnclbl"))
            }
            // A negative button is added only when a label is supplied.
            if (containsKey("bt.neg.txt")) {
                builder.setNegativeButton(
                    getString("bt.neg.txt")
                ) { _, _ -> dialog?.dismiss() }
            }
            if (containsKey("xtra")) {
                // This bundle is reused in onSubmit, which adds "desc" and "parentFolderId" to it.
                extras = getBundle("xtra");
            }

        }

        val ad = builder.create()
        // The positive button exists only after the dialog is shown, so it is captured here. In
        // save-route mode OK starts disabled and is enabled by the first text change.
        ad.setOnShowListener { dialog ->
            okButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            okButton?.isEnabled = storeWithListener
        }

        return ad
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Enables OK whatever the text is, including an empty field.
        okButton?.isEnabled = true
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done on the description field submits. Any other action returns false and keeps the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onSubmit()
            return true
        }
        return false
    }

    private fun onSubmit() {
        if (storeWithListener) {
            val listener = activity
            // Listener mode needs the host activity to implement the listener, otherwise it
            // throws.
            if (listener !is NameEntryDialog.EnterNameDialogListener) {
                throw IllegalStateException("activity is not of type EnterNameDialogListener")
            }
            // Uses the "xtra" bundle when one was given, else a new one. Existing "desc" and
            // "parentFolderId" entries in it are overwritten.
            val extras = (extras ?: Bundle()).apply {
                putString(
                    "desc",
                    etDesc.text.toString().trim()
                )
                putLong("parentFolderId", parentFolderId)
            }
            listener.onNameEntered(
                action,
                etName.text.toString().trim(),
                null,
                extras
            )
        } else {
            saveRoute()
        }
    }

    private fun saveRoute() {
        // Name and notes are trimmed before being written, and the database is updated only when a
        // route was loaded.
        route?.apply {
            setName(etName.text.toString().trim())
            notes = etDesc.text.toString().trim()
            routeMan.updateRouteInfo(this)
        }
        Toast.makeText(activity, R.string.route_saved, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
    }

    companion object
}
