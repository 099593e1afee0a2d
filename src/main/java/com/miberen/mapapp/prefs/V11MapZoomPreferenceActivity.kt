/*
 * Hosts a ResourcePrefsFragmentM inside the shared preference host activity.
 */
package com.miberen.mapapp.prefs

import app.settings.ResourcePrefsFragmentM

class V11MapZoomPreferenceActivity : PreferenceHostActivity(ResourcePrefsFragmentM())
