package com.miberen.location

import alm.SettingsPresenter
import com.miberen.mapapp.prefs.PreferenceHostActivity

/**
 * The application's preferences.
 */
class ALMPreferenceActivity : PreferenceHostActivity(SettingsPresenter())
