/*
 * Builds an alert dialog with one labelled text field per hint given in the arguments, pre-filled
 * with suggested texts and sized by optional per-field line counts. onCreateDialog copies the
 * arguments into fields that submitValues later packs into the result, and fills textFields, which
 * every later method reads. onSaveInstanceState stores the current texts and focus so a recreated
 * dialog restores them in place of the argument suggestions. The positive button and the
 * keyboard's done action both end in submitValues, which hands the trimmed texts to the first
 * receiver found: a fragment result under the request key, the activity as listener, or the target
 * fragment.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputLayout
import com.miberen.mapapp.R as AppRes
import app.util.PathGeometry

/**
 * Let the user enter a couple of text lines.
 *
 * A hint for every line can be provided and (initial) text suggestions.
 *
 * @see EnterMultiTextDialogFragment.EnterMultiTextDialogListener
 */
class EnterMultiTextDialogFragment : DialogFragment(),
    TextView.OnEditorActionListener {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        var textHints: Array<String>? = null
        var sugs: Array<String>? = null
        var lines: IntArray? = null

        val args = arguments
        if (null != args) {
            // getInt yields 0 when "action" is missing, so whenever arguments exist the field's -1
            // default is replaced.
            action = args.getInt("action")
            reqKey = args.getString("reqKey")

            // The has flags record whether the caller supplied these values, so submitValues
            // copies them back only when given; a stored 0 or null alone could not tell that
            // apart.
            if(args.containsKey("ret.itemId")) {
                retItemId = args.getLong("ret.itemId")
                hasItemId = true
            }
            if (args.containsKey("ret.parc")) {
                retParcel = args.getParcelable("ret.parc")
                hasParcel = true
            }
            // Stays -1 when absent; onActivityCreated then selects and focuses the first field.
            if (args.containsKey("focused")) {
                focusedIndex = args.getInt("focused")
            }

            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }

            if (args.containsKey("text.hints")) {
                textHints = args.getStringArray("text.hints")
            }

            if (args.containsKey("lines")) {
                lines = args.getIntArray("lines")
            }
        }

        val inflater = layoutInflater
        val dp = resources.getDimensionPixelSize(AppRes.dimen.dialog_padding)

        val container = LinearLayout(context)
        val containerLP = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        container.setPadding(dp, dp, dp, dp)
        container.layoutParams = containerLP
        container.orientation = LinearLayout.VERTICAL

        // Saved texts take precedence over argument suggestions so edits survive recreation; the
        // saved array has one entry per field, in field order.
        if (savedInstanceState != null && savedInstanceState.containsKey("text.sugs")) {
            sugs = savedInstanceState.getStringArray("text.sugs")
        } else if (args != null && args.containsKey("text.sugs")) {
            sugs = args.getStringArray("text.sugs")
        }

        // Without hints no fields are created: the dialog shows only buttons and submitValues
        // returns an empty array.
        if (textHints != null) {
            val len = textHints.size
            for(n in textHints.withIndex()) {
                // With attachToRoot true, etView is the container itself; the lookups below find
                // the only child still carrying the layout ids, the item just added, because
                // earlier items were already given new ids.
                val etView = inflater.inflate(R.layout.dlg_multitext_entry_item, container, true)

                // fresh ids, as every entry item is inflated from the same layout
                val et1InputLayout = etView.findViewById<TextInputLayout>(R.id.et_input)
                et1InputLayout.id = PathGeometry.newViewId()

                val textInputEditText = etView.findViewById<EditText>(R.id.et_txt)
                textInputEditText.id = PathGeometry.newViewId()

                et1InputLayout.setHint(n.value)
                // Suggestions may be fewer than hints; the remaining fields start empty.
                if (sugs != null && n.index < sugs.size) {
                    textInputEditText.setText(sugs[n.index])
                }

                // A count of 0, a negative count or a missing entry keeps the layout defaults.
                // Example: 1 gives a single line capped at 32 characters; 3 gives three visible
                // lines, multi-line input and a cap of 96.
                if (lines != null && n.index < lines.size && lines[n.index] > 0) {
                    val num = lines[n.index]
                    when(num) {
                        1 -> {
                            textInputEditText.isSingleLine = true
                            textInputEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
                            textInputEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        } else -> {
                        textInputEditText.setLines(num)
                        textInputEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        textInputEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(num * 32))
                    }
                    }
                    // Ellipsizing is set only when a positive line count was given.
                    textInputEditText.ellipsize = TextUtils.TruncateAt.END
                }

                textInputEditText.setOnEditorActionListener(this)
                // With three hints, fields 0 and 1 offer next and field 2 offers done, which
                // onEditorAction turns into a submit.
                textInputEditText.imeOptions = if(n.index < len -1) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
                textFields.add(textInputEditText)
            }
        }

        builder.setView(container)

        // The label comes from "bt.pos.txt" when present, otherwise from the platform's OK string.
        val posText: String? = if (args != null && args.containsKey("bt.pos.txt")) {
            args.getString("bt.pos.txt")
        } else {
            getString(android.R.string.ok)
        }

        builder.setPositiveButton(posText) { dialog, which -> onPositiveClicked(dialog, which) }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> onNegativeClicked(dialog, which) }

        textFields.apply {
            if (size > 0) {
                // Restores focus only for an in-range saved index; when state exists without
                // "focus.index" the first field gets focus instead. onActivityCreated later
                // requests focus on its own target as well.
                if(savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                    val focusIndex = savedInstanceState.getInt("focus.index")
                    if(focusIndex >= 0 && focusIndex < size) {
                        get(focusIndex).requestFocus()
                    }
                } else {
                    get(0).requestFocus()
                }
            }
        }

        // Applies to the activity's window; onActivityCreated sets the same mode on the dialog's
        // own window.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return builder.create()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)

        val tmp = arrayOfNulls<String>(textFields.size)
        var focusIndex = -1
        for ((i, v) in textFields.withIndex()) {
            tmp[i] = v.text.toString()
            if(v.hasFocus()) focusIndex = i
        }

        bundle.putStringArray("text.sugs", tmp)
        // Written only when some field had focus, matching the fallback to the first field on
        // restore.
        if(focusIndex != -1) bundle.putInt("focus.index", focusIndex)
    }

    /**
     * Selecting all text lets typing replace a suggestion; focusedIndex past the end falls back to
     * the first field.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (textFields.isNotEmpty()) {
            val target: EditText
            if (focusedIndex != -1 && focusedIndex < textFields.size) {
                target = textFields[focusedIndex]
            } else {
                target = textFields.first()
            }

            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            target.selectAll()
            target.requestFocus()
        }
    }

    /**
     * Callback listener for the [EnterMultiTextDialogFragment].
     */
    interface EnterMultiTextDialogListener {
        /**
         * Is called when the user is finished entering all the values requested.
         *
         * @param reqCode The request code to identify the call and also the shown control.
         * @param names The names the user filled in (could be empty).
         * @param resultBundle The result bundle with the optional return item id and parcelable.
         */
        fun onMultiTextResult(reqCode: Int, names: Array<String>, resultBundle: Bundle)
    }

    /**
     * Button and done key share submitValues, so both deliver identical results.
     */
    private fun onPositiveClicked(dialog: DialogInterface, which: Int) {
        submitValues()
    }

    private fun onNegativeClicked(dialog: DialogInterface, which: Int) {
        hideKeyboard()
        this@EnterMultiTextDialogFragment.dialog?.dismiss()
    }

    /**
     * Without an attached activity nothing is delivered and the dialog stays open.
     */
    private fun submitValues() {
        val act = activity ?: return

        hideKeyboard()

        // Each text is trimmed, so a field holding only spaces yields an empty string.
        val tmp = Array(textFields.size) { i ->
            textFields[i].text.toString().trim().toString()
        }

        val retBundle = Bundle()
        if(hasItemId) retBundle.putLong("ret.itemId", retItemId)
        if(hasParcel) retBundle.putParcelable("ret.parc", retParcel)

        // Order of receivers: request key, then the activity as listener with action as code, then
        // the target fragment. The local copy lets the null check smart-cast.
        val myReqKey = reqKey
        if(null != myReqKey) {
            retBundle.putStringArray("names", tmp)
            // The names array sits inside the bundle only here and in the intent below; a listener
            // gets it as a parameter.
            parentFragmentManager.setFragmentResult(myReqKey, retBundle)
            dismiss()
            return
        } else if (act is EnterMultiTextDialogListener) {
            act.onMultiTextResult(action, tmp, retBundle)
            dismiss()
            return
        } else if (targetFragment != null) {
            val target = targetFragment
            if (target is EnterMultiTextDialogListener) {
                target.onMultiTextResult(targetRequestCode, tmp, retBundle)
                dismiss()
                return
            } else {
                val data = Intent()
                data.putExtras(retBundle)
                data.putExtra("names", tmp)
                target?.onActivityResult(action, Activity.RESULT_OK, data)
            }
        }

        // Also reached when no receiver matched, in which case the entered texts are dropped.
        dismiss()
    }

    private fun hideKeyboard() {
        if (textFields.isNotEmpty()) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The first field's window token suffices since all fields sit in the same dialog
            // window.
            imm.hideSoftInputFromWindow(textFields.first().windowToken, 0)
        }
    }

    /**
     * Only done is consumed; returning false for next leaves the default focus move to the
     * following field.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitValues()
            return true
        }
        return false
    }

    /**
     * When set, results go out through the fragment result API instead of listeners.
     */
    private var reqKey: String? = null
    private var hasItemId: Boolean = false
    private var retItemId: Long = 0
    private var hasParcel: Boolean = false
    private var retParcel: Parcelable? = null
    private var action = -1

    /**
     * Filled once in onCreateDialog; its order defines the indexes of the result array and of the
     * saved state.
     */
    private val textFields = arrayListOf<EditText>()

    private var focusedIndex: Int = -1

    companion object
}
