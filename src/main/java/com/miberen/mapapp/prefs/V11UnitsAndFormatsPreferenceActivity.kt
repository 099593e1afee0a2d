/*
 * Shows units and formats preferences inside the shared preference host.
 */
package com.miberen.mapapp.prefs

import app.settings.UnitsPrefsFragment

class V11UnitsAndFormatsPreferenceActivity : PreferenceHostActivity(UnitsPrefsFragment())
