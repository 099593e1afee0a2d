package com.miberen.mapapp

import androidx.fragment.app.Fragment

class TabPagerAdapter : MapLayerToggleTabsDialogFragment() {

    override fun createTabFragment(pos: Int): Fragment {
        return when (pos) {
            0 -> {
                PrimaryTabFragment()
            }
            1 -> {
                SecondaryTabFragment()
            }
            else -> {
                super.createTabFragment(pos)
            }
        }
    }
}
