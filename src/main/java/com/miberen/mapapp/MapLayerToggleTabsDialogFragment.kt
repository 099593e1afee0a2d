/*
 * Shows the layer and overlay list fragments as tabs in a pager, either as a dialog or embedded,
 * with close, clear-and-close and clear buttons that call the activity, which it uses as the
 * MapHost. The arguments read in onCreate decide which buttons appear and whether onCreateView
 * sets up the dialog window. The clear button's enabled state is worked out again from the host on
 * creation, on resume and on each tab selection. The current tab index is saved to the activity's
 * preferences on pause and restored on resume.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Shows a dialog with the layer and overlay list fragments in tabs.
 */
open class MapLayerToggleTabsDialogFragment protected constructor(private val mode: TabMode) : DialogFragment() {

    /**
     * Set in onCreateView from the activity, so the activity must implement MapHost; it stays null
     * only when there is no activity, and then every host call is skipped.
     */
    private var host: MapHost? = null

    private var mapViewId: Int = 0

    /**
     * These preferences belong to the activity, so the saved tab index is shared by every instance
     * of this dialog in the same activity, whatever its mode.
     */
    private val preferences: SharedPreferences
        get() = requireActivity().getPreferences(Context.MODE_PRIVATE)

    private lateinit var viewPager: ViewPager

    private lateinit var tabLayout: TabLayout

    /**
     * When true, onCreateView skips the dialog window setup.
     */
    private var embedded = false

    private lateinit var btClear: Button

    private var showCloseButton = true

    private var showManageClearButton = true

    /**
     * Returns `true` if there is at least one visible layer.
     */
    private val hasEnabledLayer: Boolean
        get() = host?.getOverlayManager()?.allOverlays?.any {
            // The elvis fallback makes this false when the host or its overlay manager is null, as
            // well as when no overlay is visible.
            it.visible
        } ?: false

    /**
     * Set the clear button enabled or disabled.
     *
     * @param enabled `true` or `false`
     */
    fun setClearEnabled(enabled: Boolean) {
        // Throws UninitializedPropertyAccessException if called before onCreateView has assigned
        // btClear.
        btClear.isEnabled = enabled
    }

    private fun onCloseClick(view: View) {
        // The dialog closes itself only when the host returns false; a true result or a missing
        // host leaves it open, since null == false is false.
        if (host?.onDialogClosed() == false) {
            dismiss()
        }
    }

    private fun onClearAndCloseClick(view: View) {
        // Passes -1 to the host and then dismisses, whatever the host does.
        host?.setActiveOverlay(-1)
        dismiss()
    }

    private fun onClearClick(view: View) {
        // After the host removes with -1, the fragment on the current page is cast to
        // BaseMapFragment and prepared again so its list shows the change, so every tab fragment
        // must be one.
        host?.removeTiledOverlay(-1)

        (viewPager.adapter as LayerTabsAdapter).getItem(viewPager.currentItem).let {
            (it as BaseMapFragment<*>?)?.onPrepare()
        }
        btClear.isEnabled = false
    }

    private fun shouldEnableClear(): Boolean {
        // An active tiled overlay id other than -1 is enough to enable the button; otherwise any
        // visible overlay enables it. With no host the test is null != -1L, which is true.
        return if (host?.getActiveTiledOverlayId() != -1L) {
            true
        } else {
            hasEnabledLayer
        }
    }

    /**
     * Creates the desired tab fragment
     *
     * @param pos the position of the tab
     * @return the created fragment
     */
    protected open fun createTabFragment(pos: Int): Fragment {
        // In TwoTabs, position 1 gets the combined list and position 2 is never reached, because
        // getCount returns 2; in ThreeTabs, position 1 gets a second layer list.
        return when (pos) {
            0 -> LayerListFragment()

            1 -> {
                if (mode == TabMode.TwoTabs) {
                    MapTiledAndMapViewOverlaysListTabFragment()
                } else {
                    LayerListFragment2()
                }
            }

            2 ->
                MapOverlaysListTabFragment()

            else -> throw IllegalStateException("Illegal position $pos")
        }
    }

    /**
     * Each tab fragment is created at most once per adapter through its Lazy, so repeated getItem
     * calls for a position return the same instance.
     */
    private inner class LayerTabsAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(
            fm,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

        /*
        Make sure to lazily create the diffent fragments only once.
         */
        private val firstFragmentLazy: Lazy<Fragment> = lazy {
            createTabFragment(0)
        }
        private val firstFragment: Fragment
            get() {
                return firstFragmentLazy.value
            }

        private val secondFragmentLazy: Lazy<Fragment> = lazy {
            createTabFragment(1)
        }
        private val secondFragment: Fragment
            get() {
                return secondFragmentLazy.value
            }

        private val thirdFragmentLazy: Lazy<Fragment> = lazy {
            createTabFragment(2)
        }
        private val thirdFragment: Fragment
            get() {
                return thirdFragmentLazy.value
            }


        /**
         * The ids equal the positions; FragmentPagerAdapter uses this id to tag and find a
         * fragment it has already added.
         */
        override fun getItemId(postion: Int): Long {
            return postion.toLong()
        }

        override fun getItem(position: Int): Fragment {
            // Any position other than 0 or 1 maps to the third fragment.
            return when {
                position == 0 -> firstFragment
                position == 1 -> secondFragment
                else -> {
                    thirdFragment
                }
            }
        }

        override fun getPageTitle(position: Int): String {
            return when {
                // In TwoTabs the second tab carries the combined title that the third tab has in
                // ThreeTabs; position 0 falls to the layers2 title.
                position == 1 -> {
                    if (mode == TabMode.TwoTabs) {
                        getString(R.string.layers_overlays)
                    } else {
                        getString(R.string.overlays)
                    }
                }

                position == 2 -> {
                    getString(R.string.layers_overlays)
                }

                else -> getString(R.string.layers2)
            }
        }

        override fun getCount(): Int {
            return if (mode == TabMode.TwoTabs) {
                2
            } else {
                3
            }
        }
    }

    /**
     * Update the state of the clear button.
     */
    fun updateClearButton() {
        btClear.isEnabled = shouldEnableClear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            mapViewId = args.getInt("mapview_id", 0)
            embedded = args.getBoolean("emb", false)
            showCloseButton = args.getBoolean("show.close.bt", true)
            showManageClearButton = args.getBoolean("show.manage_and_clear.bt", true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        host = activity as MapHost?


        val view = inflater.inflate(R.layout.small_map_app_layer_toggler_tabs, container, false)

        viewPager = view.findViewById(R.id.vp_smallMapApp)
        viewPager.adapter = LayerTabsAdapter(childFragmentManager)
        // The offscreen limit equals the page count, so all pages stay alive while switching tabs.
        viewPager.offscreenPageLimit = if (mode == TabMode.TwoTabs) 2 else 3

        tabLayout = view.findViewById(R.id.tl_smallMapApp)
        val viewSwitcher: ViewSwitcher = view.findViewById(R.id.view_switcher_small_map_app)
        if (showManageClearButton) {
            /*
            Show the ViewSwitcher's first child for the tab at index '0'
            and its second child for all other tabs.
             */
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabSelected(tab: TabLayout.Tab) {
                    updateClearButton()
                    // Tab 0 shows switcher child 0 and every other tab shows child 1; the switcher
                    // is left alone when the right child is already shown.
                    val vsValue = if (tab.position == 0) 0 else 1
                    if (vsValue != viewSwitcher.displayedChild) {
                        viewSwitcher.displayedChild = vsValue
                    }
                }
            })
        } else {
            viewSwitcher.visibility = View.GONE
        }

        val btClose: Button = view.findViewById(R.id.bt_smallMapApp_close)
        if (showCloseButton) {
            btClose.setOnClickListener { onCloseClick(it) }
            view.findViewById<Button>(R.id.bt_smallMapApp_close_and_clear)
                .setOnClickListener { onClearAndCloseClick(it) }
        } else {
            // INVISIBLE keeps the button's space in the layout; in this case the close-and-clear
            // button gets no listener.
            btClose.visibility = View.INVISIBLE
        }

        btClear = view.findViewById(R.id.bt_smallMapApp_clear)
        // Must come after btClear is assigned, because updateClearButton reads it.
        updateClearButton()
        btClear.setOnClickListener {
            onClearClick(it)
        }

        if (!embedded) {
            // The dialog is null when the fragment is added as a plain fragment, so this setup
            // only happens when it is shown as a dialog.
            dialog?.let { d ->
                d.setCanceledOnTouchOutside(true)
                d.window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }

        return view
    }

    override fun onPause() {
        // Saved before super.onPause; apply writes in the background.
        val tabIndex = viewPager.currentItem
        with(preferences.edit()) {
            putInt("last_tab", tabIndex)
            apply()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val lastTab = preferences.getInt("last_tab", 0)
        // Index 0 is the pager's default page, so only later tabs need restoring; for example, a
        // saved 2 reopens the third tab.
        if (lastTab > 0) {
            viewPager.setCurrentItem(lastTab)
        }

        updateClearButton()
    }

    enum class TabMode {
        TwoTabs,
        ThreeTabs
    }

    /**
     * No-argument constructor used when the fragment is recreated; it defaults to three tabs,
     * while subclasses pick the mode through the protected primary constructor.
     */
    constructor() : this(TabMode.ThreeTabs)

    companion object
}
