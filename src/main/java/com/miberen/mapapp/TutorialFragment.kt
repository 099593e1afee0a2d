/*
 * Shows a tutorial as an ordered list of hints that point at the host activity's toolbar buttons
 * and status bar, and hands the list to TutorialView. onCreate calls
 * ScreenHelper.updateOrientationLock with true and stores the tutorial version in the default
 * shared preferences; onDestroy calls it again with false. onCreateView inflates the layout,
 * builds hints from the views' on-screen bounds and starts the tutorial. When TutorialView calls
 * onFinished, the fragment removes itself with a fade. Hints are built only when the host is a
 * TileMapActivity that is not finishing; otherwise no tutorial starts.
 */
package com.miberen.mapapp

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.TutorialView
import app.util.ScreenHelper

class TutorialFragment : Fragment(), TutorialView.TutorialCallback {

    private lateinit var tutView: TutorialView
    private lateinit var tvEnd: TextView

    /**
     * The list order is the order in which the hints are shown.
     */
    private val hints = ArrayList<TutorialView.Hint>()

    /**
     * Reused buffer that getLocationOnScreen fills with x and y.
     */
    private val windowLocation = IntArray(2)

    /**
     * Returns bounds in screen coordinates, not relative to the parent; a 48×48 view at (100, 50)
     * gives RectF(100, 50, 148, 98).
     */
    private fun getScreenRect(v: View): RectF {
        v.getLocationOnScreen(windowLocation)
        return RectF(
            windowLocation[0].toFloat(),
            windowLocation[1].toFloat(),
            (windowLocation[0] + v.width).toFloat(),
            (windowLocation[1] + v.height).toFloat()
        )
    }

    @Suppress("KotlinConstantConditions")
    private fun buildHints() {
        // The activity is attached while onCreateView runs, which is the only caller shown.
        val activity = activity!!
        if (activity.isFinishing) return

        if (activity !is TileMapActivity) return

        hints.add(TutorialView.Hint(getString(R.string.tut_welcome_text)))

        val actionHints = ArrayList<TutorialView.Hint>()

        var settingsHint: TutorialView.Hint? = null
        var overflowHint: TutorialView.Hint? = null

        // If the toolbar has several ImageButtons, the last one's bounds become the settings hint.
        val viewCount = activity.toolbar.childCount
        for (pos in 0 until viewCount) {
            val v = activity.toolbar.getChildAt(pos)
            when {
                v is ImageButton -> {
                    settingsHint =
                        TutorialView.Hint(getString(R.string.tut_toolbar_settings), getScreenRect(v), 3)
                }
                v is ActionMenuView -> {
                    val actionMenuView = v
                    val avCount = actionMenuView.childCount
                    for (apos in 0 until avCount) {
                        val av = actionMenuView.getChildAt(apos)
                        val className = av.javaClass.name
                        // The overflow button is found by its class name and kept apart, so it is
                        // shown after the action buttons.
                        if (className.contains("Overflow")) {
                            overflowHint = TutorialView.Hint(
                                getString(R.string.tut_toolbar_overflow),
                                getScreenRect(av),
                                3
                            )
                        } else {
                            // Only positions 0 to 4 get a text, and positions count every menu
                            // child, including the overflow button; with three actions and
                            // overflow at index 3, positions 0–2 get action hints and the overflow
                            // gets its own hint.
                            when (apos) {
                                0 -> actionHints.add(
                                    TutorialView.Hint(
                                        getString(R.string.tut_action_recentlocs),
                                        getScreenRect(av),
                                        3
                                    )
                                )
                                1 -> actionHints.add(
                                    TutorialView.Hint(
                                        getString(R.string.tut_action_layers),
                                        getScreenRect(av),
                                        3
                                    )
                                )
                                2 -> actionHints.add(
                                    TutorialView.Hint(
                                        getString(R.string.tut_action_maps),
                                        getScreenRect(av),
                                        3
                                    )
                                )
                                3 -> actionHints.add(
                                    TutorialView.Hint(
                                        getString(R.string.tut_action_map_overlays),
                                        getScreenRect(av),
                                        3
                                    )
                                )
                                4 -> actionHints.add(
                                    TutorialView.Hint(
                                        getString(R.string.tut_action_recentdrawings),
                                        getScreenRect(av),
                                        3
                                    )
                                )
                            }
                        }
                    }

                }
            }
        }

        // The final order is welcome, settings, action buttons, overflow, status bar and goodbye;
        // a missing settings or overflow button is simply left out.
        settingsHint?.let {
            hints.add(it)
        }

        if (actionHints.isNotEmpty()) {
            hints.addAll(actionHints)
        }

        overflowHint?.let {
            hints.add(it)
        }

        // The status bar hint is always added once the activity checks pass.
        val sbv = activity.statusBarView
        hints.add(
            TutorialView.Hint(
                getString(R.string.tut_statusbar_view),
                getScreenRect(sbv),
                1
            )
        )
        // The last hint uses tut_bye_free when AppHelper.isPremium returns true, and tut_bye
        // otherwise.
        hints.add(
            TutorialView.Hint(
                getString(
                    if (AppHelper.isPremium(activity.application)) R.string.tut_bye_free
                    else R.string.tut_bye
                )
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenHelper.updateOrientationLock(activity, true)

        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
        sp.edit().apply {
            // The version is written as soon as the fragment is created, before any hint is shown;
            // apply saves it in the background.
            putInt("pres.tut.version", version)
            apply()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val ret = inflater.inflate(R.layout.fragment_tutorial, container, false)
        tutView = ret.findViewById(R.id.tutorialView)
        tvEnd = ret.findViewById(R.id.tutorialForward)
        tvEnd.setText(R.string.tut_bye)

        buildHints()
        // The start call is skipped when buildHints returned early and left the list empty.
        if (hints.isNotEmpty()) {
            tutView.start(hints, TutorialView.DefaultTutorialStyle(requireContext()), this)
        }

        return ret
    }

    override fun onDestroy() {
        super.onDestroy()

        ScreenHelper.updateOrientationLock(activity, false)
    }

    /**
     * commit schedules the removal rather than running it at once, and the appcompat fade
     * animations play as the fragment leaves.
     */
    override fun onFinished() {
        parentFragmentManager
            .beginTransaction()
            .setCustomAnimations(androidx.appcompat.R.anim.abc_fade_in, androidx.appcompat.R.anim.abc_fade_out)
            .remove(this)
            .commit()
    }

    companion object {

        /**
         * Version of the tutorial, stored in the preferences when the tutorial is shown.
         */
        val version: Int
            get() = 2
    }
}
