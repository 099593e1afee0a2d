package app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppResources

/**
 * Handles the theme of the app.
 */
object ThemeHelper {
    /**
     * Indicates if the given Context is in a tablet.
     */
    fun isTablet(ctx: Context): Boolean {
        val res = ctx.resources
        // Read from resources, so the answer follows the current configuration's qualifiers.
        return res.getBoolean(AppResources.is_tablet)
    }

    /**
     * Returns true if the system's UI mode is night mode.
     */
    fun isSystemNightMode(ctx: Context): Boolean {
        return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Returns true if the given Context has set night mode,
     * depending whether the user has set night mode or it's
     * automatically set.
     */
    fun isNightMode(ctx: Context): Boolean {
        // From API 35 the stored app_theme preference is ignored and the system mode always
        // applies.
        if (Build.VERSION.SDK_INT >= 35)
            return isSystemNightMode(ctx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // A missing or null preference follows the system.
        val themePref = prefs.getString("app_theme", "follow_system") ?: "follow_system"

        // Any value other than "day" or "night" also follows the system.
        if (themePref == "day") return false
        if (themePref == "night") return true
        // no forced theme preference set, follow the system setting
        return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Set the application's default theme (= day/night mode).
     */
    fun applyThemePreference(prefs: SharedPreferences) {
        // Must stay in step with isNightMode: both ignore the preference from API 35.
        if (Build.VERSION.SDK_INT >= 35) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            return
        }

        val themePref = prefs.getString("app_theme", "follow_system") ?: "follow_system"
        if (themePref == "day") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            return
        }
        if (themePref == "night") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            return
        }
        // no forced theme preference set, follow the system setting
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
