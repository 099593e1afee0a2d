/*
 * Supplies the first two tabs of the layer toggle dialog: position 0 is a layer list, 1 the
 * overlay list, and all others come from the superclass.
 */
package com.miberen.mapapp

import androidx.fragment.app.Fragment

class TabPagerAdapter : MapLayerToggleTabsDialogFragment() {

    override fun createTabFragment(pos: Int): Fragment {
        return when (pos) {
            0 -> {
                LayerListFragment()
            }
            1 -> {
                MapTiledAndMapViewOverlaysListTabFragment()
            }
            else -> {
                super.createTabFragment(pos)
            }
        }
    }
}
