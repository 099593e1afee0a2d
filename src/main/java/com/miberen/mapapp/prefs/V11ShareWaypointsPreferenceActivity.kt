/*
 * Hosts a new ResourcePrefsFragmentH instance inside a PreferenceHostActivity.
 */
package com.miberen.mapapp.prefs

import app.settings.ResourcePrefsFragmentH as ShareWaypointsPrefsFragment

class V11ShareWaypointsPreferenceActivity : PreferenceHostActivity(ShareWaypointsPrefsFragment())
