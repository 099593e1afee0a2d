package com.miberen.mapapp.prefs

import app.settings.MarkerPrefsFragment

/** The marker settings page (`MarkerPrefsFragment`) on its own, opened from the position sheet. */
class V11MapMarkerPreferenceActivity : PreferenceHostActivity(MarkerPrefsFragment())
