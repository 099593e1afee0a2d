package com.miberen.mapapp.prefs

import app.settings.ResourcePrefsFragmentI

/** The navigation settings (`res/xml/prefs_resource_i.xml`, the options screen's navigation page), opened from the route setup panel's menu. */
class NavigationPreferenceActivity : PreferenceHostActivity(ResourcePrefsFragmentI())
