package app.themes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import app.util.AppLog
import com.miberen.mapapp.ActivityPlugin
import org.json.JSONException
import org.json.JSONObject
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes
import java.io.File

/**
 * The render configuration of a Mapsforge layer: the render theme and the text scale.
 * It is stored as JSON (its [getTitle]) and read back with [setDescription].
 */
class MapsforgeConfig(ctx: Context) : ActivityPlugin {

    private val appContext: Context = ctx.applicationContext
    private var pluginCallbacks: ActivityPlugin.PluginCallbacks? = null
    private var configPanel: MapsforgeRendererConfigPanel? = null

    /** The render theme; an internal theme names one shipped with Mapsforge or a file in the app's assets. */
    var renderThemeInfo: RenderThemeInfo? = RenderThemeInfo(MapsforgeThemes.DEFAULT.name, true)
        set(value) {
            if (field != value) {
                field = value
                notifyConfigChanged()
            }
        }

    var textScale = 1f
        set(value) {
            if (field != value) {
                field = value
                notifyConfigChanged()
            }
        }

    fun setPluginCallbacks(callbacks: ActivityPlugin.PluginCallbacks?) {
        pluginCallbacks = callbacks
    }

    /**
     * Applies a render configuration stored as JSON.
     */
    fun setDescription(json: String?) {
        if (json.isNullOrEmpty()) return
        try {
            val config = JSONObject(json)
            config.optJSONObject("renderThemeInfo")?.let { RenderThemeInfo.fromJson(it) }?.let { renderThemeInfo = it }
            textScale = config.optDouble("textScale", 1.0).toFloat()
        } catch (e: JSONException) {
            AppLog.logErrorTagged(e)
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        renderThemeInfo?.let { json.put("renderThemeInfo", it.toJson()) }
        json.put("textScale", textScale.toDouble())
        return json
    }

    /** The render configuration as JSON. */
    override fun getTitle(): String = toJson().toString()

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        configPanel?.onActivityResult(activity, requestCode, resultCode, intent)
    }

    fun createView(activity: Activity, inflater: LayoutInflater): View {
        val panel = MapsforgeRendererConfigPanel(activity, this)
        configPanel = panel
        return panel.createView(activity, inflater)
    }

    fun showError(message: String) {
        pluginCallbacks?.showMessage(message)
    }

    /** The Mapsforge render theme to draw the map with. */
    fun createRenderTheme(ctx: Context): XmlRenderTheme {
        val info = renderThemeInfo ?: return MapsforgeThemes.DEFAULT
        return if (info.internal) {
            MapsforgeThemes.entries.firstOrNull { it.name == info.path }
                ?: AssetsRenderTheme(ctx.assets, "", info.path)
        } else {
            ExternalRenderTheme(File(info.path))
        }
    }

    private fun notifyConfigChanged() {
        val name = renderThemeInfo?.path?.let { File(it).nameWithoutExtension } ?: ""
        pluginCallbacks?.openLink(appContext, name)
    }

    /**
     * A render theme: [path] is the name of an internal theme or the path of a theme file;
     * [local] marks a theme file the user added, [dir] the folder holding its resources.
     */
    data class RenderThemeInfo(
        val path: String,
        val internal: Boolean,
        val local: Boolean = false,
        val dir: File? = null
    ) {
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("path", path)
            json.put("internal", internal)
            json.put("local", local)
            dir?.let { json.put("dir", it.absolutePath) }
            return json
        }

        companion object {
            fun fromJson(json: JSONObject): RenderThemeInfo? {
                if (!json.has("path")) return null
                return RenderThemeInfo(
                    json.getString("path"),
                    json.optBoolean("internal", false),
                    json.optBoolean("local", false),
                    if (json.has("dir")) File(json.getString("dir")) else null
                )
            }
        }
    }
}
