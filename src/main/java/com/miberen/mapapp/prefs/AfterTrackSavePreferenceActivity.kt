package com.miberen.mapapp.prefs

import app.settings.ExportPrefsFragment

/**
 * Activity for App-Preferences "after track saved" sub-tree.
 *
 */
class AfterTrackSavePreferenceActivity : PreferenceHostActivity(ExportPrefsFragment())
