/*
 * Builds a settings panel for choosing a render theme and a text scale, and writes each choice
 * into the shared MapsforgeConfig. The init block builds the theme list from three sources in
 * order: paired resource arrays, user themes saved as JSON in the activity preferences, and a
 * trailing user-defined entry. createView must run before onActivityResult, because loadUserTheme
 * uses the spinners it creates. Choosing the trailing entry opens a file picker. The host activity
 * must forward the picker's result to onActivityResult, which loads an XML file directly, or
 * unzips a ZIP and loads each XML file inside it.
 */
package app.themes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.content.edit
import app.util.FilePicker
import app.util.FileUtils
import app.util.logError
import com.miberen.mapapp.R.array as ArrayResources
import com.miberen.mapapp.R.id as IdResources
import res.LayoutResources
import rendertheme.XmlThemeValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import kotlin.math.min

class MapsforgeRendererConfigPanel(activity: Activity, private val mfConfig: MapsforgeConfig) {
    /**
     * Set while loadUserTheme changes the selection itself, so that the theme listener skips that
     * change.
     */
    private var ignoreSelection = false
    /**
     * Bundled themes come first, then saved user themes, and the user-defined entry is always
     * last; loadUserTheme replaces the whole list rather than changing it in place.
     */
    private var entries = mutableListOf<ThemeSpinnerEntry>()
    private val filePicker : FilePicker by lazy { FilePicker() }
    private val preferences : SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
    private lateinit var spTextScale : Spinner
    private lateinit var spTheme : Spinner

    init {
        val names = activity.resources.getStringArray(ArrayResources.themeNames)
        val files = activity.resources.getStringArray(ArrayResources.themeFiles)
        // Names and files are paired by index, and extra items in the longer array are dropped: 5
        // names and 4 files give 4 entries.
        val count = min(names.size, files.size)

        for (i in 0 until count) {
            val name = names[i]
            val file = files[i]
            val themeInfo = MapsforgeConfig.RenderThemeInfo(file, true)
            val entry = ThemeSpinnerEntry(name, themeInfo)
            entries += entry
        }

        // Holds a JSON array of objects with label and renderThemeInfo, in the form written by
        // loadUserTheme.
        val userThemes = preferences.getString("user_themes", null)
        userThemes?.let {
            try {
                val array = JSONArray(it)
                for (i in 0 until array.length()) {
                    val userTheme = array.getJSONObject(i)
                    val themeInfoJson = userTheme.getJSONObject("renderThemeInfo")
                    val themeInfo = MapsforgeConfig.RenderThemeInfo.fromJson(themeInfoJson)
                    // A saved theme whose info parses to null is skipped.
                    themeInfo?.let { parsedInfo ->
                        val userThemeName = userTheme.getString("label")
                        val userThemeEntry = ThemeSpinnerEntry(userThemeName, parsedInfo)
                        entries += userThemeEntry
                    }
                }
            } catch (ex: JSONException) {
                logError(ex)
            }
        }
        entries += userDefinedEntry
    }

    fun createView(activity: Activity, inflater: LayoutInflater): View {
        val view = inflater.inflate(LayoutResources.configPanel, null)
        spTextScale = view.findViewById(IdResources.spTextScale)
        spTheme = view.findViewById(IdResources.spTheme)
        spTheme.adapter = ThemeAdapter(activity, entries)

        // Finds the entry whose info equals the config's. A null config info matches the
        // user-defined entry, whose theme is null.
        indexOfRenderTheme(mfConfig.renderThemeInfo).let { position ->
            if (position != -1)
                spTheme.setSelection(position)
            else {
                spTheme.setSelection(spTheme.childCount - 1)
            }
        }

        spTextScale.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, item: Int, rowId: Long) {
                val option = spTextScale.getItemAtPosition(item)
                // Each option string is parsed as a float, so a non-numeric option would throw
                // NumberFormatException.
                mfConfig.textScale = (option as String).toFloat()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        spTheme.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, item: Int, rowId: Long) {
                if (ignoreSelection) return
                val themeEntry = spTheme.getItemAtPosition(item) as ThemeSpinnerEntry

                // The trailing entry opens the picker and leaves the config unchanged. The themes
                // folder is created first so it can serve as the picker's start location.
                if (themeEntry.userDefined) {
                    // Let the user pick a theme file
                    val userRenderThemesDirectory = getThemesDirectoryFor(activity)
                    if (!userRenderThemesDirectory.exists())
                        userRenderThemesDirectory.mkdir()
                    filePicker.startPicker(activity, 123, FilePicker.PickerOptions(), userRenderThemesDirectory)
                } else {
                    themeEntry.renderTheme?.let { mfConfig.renderThemeInfo = it }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }
        return view
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and null data are ignored.
        if (resultCode == Activity.RESULT_OK) {
            data?.let { _data ->
                filePicker.onActivityResult(activity, requestCode, resultCode, _data) { fileResult ->
                    fileResult?.let { result ->
                        result.file?.let { file ->
                            if (file.name.endsWith(".xml", ignoreCase = true))
                                loadUserTheme(activity, file)
                            else if (file.name.endsWith(".zip", ignoreCase = true)) {
                                val themesDirectory = getThemesDirectoryFor(activity)
                                // Strips the extension to name the target folder, so city.zip
                                // unpacks into a folder named city.
                                val subdirectoryName = file.name.substring(0, file.name.length - ".zip".length)
                                val subdirectory = File(themesDirectory, subdirectoryName)
                                if (!subdirectory.exists())
                                    subdirectory.mkdir()
                                // Unzipping and listing run on IO, and loading resumes on Main
                                // because loadUserTheme updates the spinner.
                                val scope = CoroutineScope(Dispatchers.Main)
                                scope.launch {
                                    val themeFiles = withContext(Dispatchers.IO) {
                                        val xmlFiles = ArrayList<File>()
                                        try {
                                            FileUtils.unzip(file, subdirectory)
                                        } catch (ex: Exception) {
                                            logError(ex)
                                            // If unzipping fails, an empty list is returned and no
                                            // theme is loaded.
                                            return@withContext xmlFiles
                                        }
                                        // Only XML files at the top level of the folder are
                                        // collected; subfolders are not searched.
                                        subdirectory.listFiles()?.let { subFiles ->
                                            for (subFile in subFiles) {
                                                if (subFile.isFile && subFile.name.endsWith(".xml", ignoreCase = true))
                                                    xmlFiles += subFile
                                            }
                                        }
                                        xmlFiles
                                    }
                                    // Each call adds an entry, selects it and sets the config, so
                                    // the last XML file in the list becomes the current theme.
                                    for (themeFile in themeFiles)
                                        loadUserTheme(activity, themeFile)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loadUserTheme(context: Context, file: File) {
        try {
            // Validating first
            XmlThemeValidator(file)
            // Copies every entry except the user-defined one, so the new theme can be appended and
            // the picker entry put back at the end.
            val temp = mutableListOf<ThemeSpinnerEntry>()
            for (entry in entries) {
                if (!entry.userDefined)
                    temp += entry
            }
            val themeInfo = MapsforgeConfig.RenderThemeInfo(file.absolutePath, false, true, file.parentFile)
            val themeEntry = ThemeSpinnerEntry(file.name, themeInfo)
            temp += themeEntry /* New user-defined entry */
            temp += userDefinedEntry /* To pick more; always last */
            entries = temp

            // A new adapter is needed because entries now refers to a new list.
            spTheme.adapter = ThemeAdapter(context, entries)
            ignoreSelection = true
            findEntryPosition(themeEntry).let { position ->
                if (position != -1)
                    spTheme.setSelection(position)
            }
            ignoreSelection = false

            mfConfig.renderThemeInfo = themeInfo

            // Only entries with local theme info are saved, so bundled themes are never stored.
            // init reads this array back on the next start.
            val userThemes = JSONArray()
            for (e in entries) {
                if (!e.userDefined) {
                    val renderTheme = e.renderTheme
                    if (renderTheme != null && renderTheme.local)
                        userThemes.put(e.toJson())
                }
            }

            preferences.edit {
                putString("user_themes", userThemes.toString())
            }
        } catch (ex: Exception) {
            logError(ex)
            // Shows the error to the user, falling back to a fixed text when the exception has no
            // message.
            mfConfig.showError(ex.localizedMessage ?: ex.message ?: "Mapsforge error")
        }
    }

    /**
     * Matches items by reference, because ThemeSpinnerEntry does not override equals.
     */
    private fun findEntryPosition(entry: ThemeSpinnerEntry): Int {
        val count = spTheme.count
        for (i in 0 until count) {
            if (spTheme.getItemAtPosition(i) == entry)
                return i
        }
        return 0
    }

    /**
     * Uses RenderThemeInfo equality and returns the first match, or -1 if nothing matches.
     */
    private fun indexOfRenderTheme(renderThemeInfo: MapsforgeConfig.RenderThemeInfo?): Int {
        for (i in entries.indices) {
            val entry = entries[i]
            if (renderThemeInfo == entry.renderTheme)
                return i
        }
        return -1
    }

    /**
     * The folder sits in app-specific external storage; both the picker's start location and the
     * ZIP targets are inside it.
     */
    private fun getThemesDirectoryFor(context: Context) = File(context.getExternalFilesDir(null), "mapsforgeUserRenderThemes")

    companion object {
        // A single shared instance whose userDefined flag lets the listener and loadUserTheme tell
        // it apart from real themes.
        private val userDefinedEntry = ThemeSpinnerEntry("User defined...", null, true)
    }

    private class ThemeSpinnerEntry(val label: String, val renderTheme: MapsforgeConfig.RenderThemeInfo?, val userDefined: Boolean = false) {
        override fun toString(): String = label

        /**
         * Produces the same shape that init parses; renderThemeInfo is left out when the entry has
         * no theme.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("label", label)
            renderTheme?.toJson()?.let {
                json.put("renderThemeInfo", it)
            }
            return json
        }
    }

    private inner class ThemeAdapter(context: Context, objects: MutableList<ThemeSpinnerEntry>) :
        ArrayAdapter<ThemeSpinnerEntry>(context, android.R.layout.simple_spinner_item, objects) {

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        /**
         * Ids are positions, which stays consistent because the adapter is replaced, never
         * changed, whenever the list changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun hasStableIds(): Boolean = true
    }
}
