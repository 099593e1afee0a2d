package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The navigation settings (`res/xml/prefs_resource_i.xml`, the options screen's navigation page), opened from the route setup panel's menu. */
class NavigationPreferenceActivity : PreferenceHostActivity(R.xml.prefs_resource_i)
