package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.util.DeviceUtils

/**
 * Base class for fragments associated with a map view.
 *
 * @param <T> The class of an optional payload we want to use within the fragment.
 */
abstract class BaseMapFragment<T> : Fragment() {

    /**
     * The Fragment's activity
     */
    private var activity: FragmentActivity? = null

    /**
     * The ID of the MapView we are associated to.
     */
    protected var mapViewId = 0
        private set

    /**
     * Additional configurable data.
     */
    val config = ExpandableListBaseFragment.GroupAndIndex()

    /**
     * A payload object.
     */
    protected var payload: T? = null

    abstract fun initContent()

    /**
     * Hook for subclasses; does nothing by default.
     */
    open fun onPrepare() {
        // we don't need to do anything here in the base class
    }

    /**
     * Set the activity for this fragment.
     *
     * @param a The new activity for this fragment.
     */
    protected fun setActivity(a: FragmentActivity?) {
        activity = a
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there are no arguments, or the "mapview_id" key is absent, mapViewId stays 0.
        arguments?.also { args ->
            mapViewId = args.getInt("mapview_id", 0)
        }
    }

    /**
     * Remove the layer-toggle fragment after a short delay.
     */
    fun scheduleLayerToggleRemoval() {
        // With no activity set through setActivity, nothing is scheduled and the call does
        // nothing.
        val a = activity ?: return
        val contentView = a.findViewById<ViewGroup>(android.R.id.content)
        // The local `a` is captured, so a later setActivity call does not change which activity
        // the delayed removal acts on. The runnable runs on the UI thread about 300 ms later.
        contentView.postDelayed({
            removeLayerToggle(a)
        }, 300L)
    }

    companion object {
        /**
         * Removes the layer-toggle fragment if it is currently added and visible.
         */
        private fun removeLayerToggle(activity: FragmentActivity) {
            // By the time the delayed runnable runs, the activity may no longer be usable, so it
            // is checked again here.
            if (DeviceUtils.isUsable(activity)) {
                val fm = activity.supportFragmentManager
                val layerToggleFragment = fm.findFragmentByTag("layerToggle")
                if (layerToggleFragment != null && layerToggleFragment.isAdded && layerToggleFragment.isVisible) {
                    // The delay means state may already be saved. commitAllowingStateLoss avoids
                    // the exception that commit() would throw, at the cost of the removal possibly
                    // being lost on restore.
                    fm.beginTransaction().remove(layerToggleFragment).commitAllowingStateLoss()
                }
            }
        }
    }
}
