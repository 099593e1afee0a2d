package com.miberen.mapapp.prefs

import settings.ShareWaypointsPrefsFragment

class V11ShareWaypointsPreferenceActivity : PreferenceHostActivity(ShareWaypointsPrefsFragment())
