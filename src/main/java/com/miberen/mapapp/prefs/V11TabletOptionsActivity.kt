package com.miberen.mapapp.prefs

import com.miberen.mapapp.DimenResIds

/**
 * Options for tablets.
 */
class V11TabletOptionsActivity : PreferenceHostActivity(DimenResIds.prefsLayout)
