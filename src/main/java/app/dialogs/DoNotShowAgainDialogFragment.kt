package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R

/**
 * Dialog that displays a checkbox "Don't show this again" to hide future
 * showing of dialog.
 */
class DoNotShowAgainDialogFragment : DialogFragment() {

    /**
     * The preference stores "should show", the inverse of the checkbox, so shouldShow can default
     * to true for keys never written. apply() writes asynchronously.
     */
    private fun savePreference(
        preferenceKey: String?
        , doNotShowAgain: Boolean
    ) {
        // save provided preference setting here
        val preferences = preferencesOf(requireContext()).edit()
        // inverted value here
        preferences.putBoolean(preferenceKey, !doNotShowAgain)
        preferences.apply()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val args = arguments
        // check if arguments exists and if so extract information
        require(!(args == null || !args.containsKey("pref_key"))) { "the BKEY_PREF_KEY_TEXT must be set!" }

        args.let { a ->
            if (a.containsKey("title")) {
                builder.setTitle(a.getString("title"))
            }


            // msg_cs takes precedence over msg, so styled text is kept when both are given.
            if (a.containsKey("msg_cs")) {
                builder.setMessage(a.getCharSequence("msg_cs"))
            } else if (a.containsKey("msg")) {
                builder.setMessage(a.getString("msg"))
            }

        }

        builder.setPositiveButton(
            android.R.string.ok
            , null
        )

        // require above guarantees the key exists, but its value may still be null.
        val prefKey = args.getString("pref_key")

        val dialogView = layoutInflater.inflate(
            R.layout.dialog_checkbox
            , null
        )
        val cb = dialogView.findViewById<View>(R.id.checkbox) as CheckBox
        if (args.containsKey("cb.text")) {
            cb.text = args.getString("cb.text")
        } else {
            cb.setText(R.string.dont_show_again)
        }
        if (args.containsKey("res.cb.state")) {
            cb.isChecked = args.getBoolean("res.cb.state")
        } else {
            // Defaults to checked when no state is passed, and the state is saved right away
            // below, so merely showing the dialog hides it next time unless the user unchecks the
            // box.
            cb.isChecked = true
        }

        // save the potentially not changed value into preferences
        savePreference(
            prefKey
            , cb.isChecked
        )

        // Each toggle is written immediately, so the choice persists however the dialog is closed.
        cb.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            // call the same save method here
            savePreference(
                prefKey
                , isChecked
            )
        }
        builder.setView(dialogView)
        return builder.create()
    }

    /**
     * All keys live in the single private preference file "dlg_cb".
     */
    companion object {

        /**
         * Method to look up preference state
         *
         * @param caller      the caller activity
         * @param preferenceKey   the preference key used when checking the preferences
         * @return true if the dialog should be shown, false otherwise
         */
        fun shouldShow(
            caller: FragmentActivity
            , preferenceKey: String
        ): Boolean {
            // call preference look up and return true
            // as default as no default value is
            // available
            return preferencesOf(caller).getBoolean(
                preferenceKey
                , true
            )
        }

        /**
         * Get the preference instance
         */
        private fun preferencesOf(caller: Context): SharedPreferences {
            // get preference instance used for this fragments context
            return caller.getSharedPreferences(
                "dlg_cb"
                , Context.MODE_PRIVATE
            )
        }
    }
}
