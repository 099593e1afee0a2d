/*
 * Shows an annotation dialog for a tile source, with a per-key "don't show again" checkbox stored
 * in the private "annotations" preferences. Callers check shouldShow, then call showDialog, which
 * packs the message resource, title, key and link flag into fragment arguments.
 * AnnotationDialogFragment reads them back in onCreateDialog and writes the preference when the
 * checkbox changes. Both sides read the key with a default of true, so the dialog shows until the
 * user opts out.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.util.Linkify
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.R
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.util.DeviceUtils

object AnnotationDialogs {

    private fun openPrefs(activity: Activity): SharedPreferences {
        return activity.getSharedPreferences("annotations", Context.MODE_PRIVATE)
    }

    /**
     * Returns false when there is no activity or it is finishing or destroyed, so no dialog goes
     * into a dead window; otherwise returns the stored flag for prefKey.
     */
    fun shouldShow(activity: FragmentActivity?, prefKey: String): Boolean {
        return when {
            activity == null -> false
            activity.isFinishing -> false
            DeviceUtils.isActivityDestroyed(activity) -> false
            else -> {
                val prefs = openPrefs(activity)
                prefs.getBoolean(prefKey, true)
            }
        }
    }

    fun showDialog(activity: FragmentActivity, title: String?, anno: TiledMapLayer.TileSourceInfo, prefKey: String) {
        val frag = AnnotationDialogFragment()

        val args = Bundle()
        // The tile source's index is used as a string resource id, which onCreateDialog passes to
        // getString.
        args.putInt("dlg.msg_id", anno.index)
        if (title != null) args.putString("dlg.title", title)
        args.putString("anno_pkey", prefKey)
        // This flag decides whether the body is linkified as plain text or parsed as HTML.
        args.putBoolean("containsLinks", anno.enabled)
        frag.arguments = args

        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()

        // get rid of any previous
        val prevF = fm.findFragmentByTag("frag.anno")
        // Removing the old fragment in the same transaction as the add keeps at most one dialog
        // under this tag, and commitAllowingStateLoss lets this run after the activity saved its
        // state.
        if (prevF != null) ft.remove(prevF)

        ft.add(frag, "frag.anno").commitAllowingStateLoss()
    }

    /**
     * The Fragment to show the annotation dialog.
     */
    class AnnotationDialogFragment : DialogFragment() {

        private fun onCloseClicked(v: View) {
            dismissSelf()
        }

        private fun onPreferenceToggled(prefs: SharedPreferences, cb: CheckBox, key: String?, buttonView: CompoundButton, isChecked: Boolean) {
            val ed = prefs.edit()
            // The checkbox means "don't show again", so the stored value is its inverse: ticking
            // it stores false, and shouldShow then returns false.
            ed.putBoolean(key, !isChecked)
            ed.apply()

            // Dismissal waits 300 ms so the tick is visible before the dialog closes.
            cb.postDelayed({ dismissDelayed() }, 300L)
        }

        private fun dismissDelayed() {
            dismissSelf()
        }

        private fun dismissSelf() {
            val activity = activity
            if (activity != null) {
                val fm =
                    activity.supportFragmentManager
                // With no attached activity nothing is removed.
                fm.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws if the fragment has no arguments; showDialog always sets them.
            val args = this.arguments!!

            val activity = requireActivity()
            val prefs = openPrefs(activity)

            // -1 marks a missing message id, which leaves the message view empty.
            val msgId = if (args.containsKey("dlg.msg_id")) args.getInt("dlg.msg_id") else -1
            val prefKey = args.getString("anno_pkey")
            val containsLinks = args.getBoolean("containsLinks")

            val dialog = Dialog(ContextThemeWrapper(activity, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth))
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(ResourceIdTable.annotationDialog)

            if (args.containsKey("dlg.title")) {
                (dialog.findViewById<View>(ResourceIds.title) as TextView)
                    .text = args.getString("dlg.title")
            }

            dialog.findViewById<ImageButton>(ResourceIds.closeButton).setOnClickListener { v: View -> onCloseClicked(v) }

            val tv = dialog.findViewById<TextView>(ResourceIds.message)
            tv.movementMethod = ScrollingMovementMethod()

            if (msgId != -1) {
                val body = getString(msgId)
                if (containsLinks) {
                    val linkText = SpannableString(body)
                    Linkify.addLinks(linkText, Linkify.ALL)
                    tv.text = linkText
                    // Replaces the scrolling method set above so the added links respond to taps.
                    tv.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    tv.text = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }

            val cb = dialog.findViewById<CheckBox>(ResourceIds.hideCheckbox)
            // Starts ticked only when the key already holds false, matching the inversion in
            // onPreferenceToggled.
            cb.isChecked = !prefs.getBoolean(prefKey, true)
            cb.setText(ResourceIds2.dontShowAgain)
            cb.setOnCheckedChangeListener { buttonView, isChecked ->
                onPreferenceToggled(prefs, cb, prefKey, buttonView, isChecked)
            }
            return dialog
        }
    }
}
