/*
 * Lets the user browse the device file system and pick a file or folder, then returns the choice
 * to the caller as the result of the starting intent. onCreate reads the mode, accepted endings,
 * write flag, title, hint and start folder from the intent extras, then calls browseTo. browseTo
 * either lists a directory through populateList and FileItemAdapter or, for a file, asks for
 * confirmation, after which returnFile sets the result and finishes. The shown folder is kept in
 * currentDir, which onListItemClick, goUp and populateList read, and which onSaveInstanceState
 * stores so onCreate can restore it.
 */
package com.miberen.mapapp.util

import android.app.Activity
import android.app.ListActivity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.util.ErrorFormatter
import app.util.FileUtils2

import java.io.File
import java.util.Locale

import com.miberen.mapapp.R.array as ArrayRes
import com.miberen.mapapp.R.drawable as IconIds
import com.miberen.mapapp.R.id as IdRes
import com.miberen.mapapp.R.layout as LayoutRes
import com.miberen.mapapp.R.string as StringRes

/**
 * Activity to browse through the file system, works from an intent ACTION_PICK_FILE action.
 *
 */
class FileBrowseActivity : ListActivity() {

    /**
     * Shows the absolute path of whatever browseTo was last given, file or folder.
     */
    private lateinit var pathTV: TextView
    /**
     * Stays hidden until showHint sets a text, either the caller's hint or an error from browseTo.
     */
    private lateinit var hintTV: TextView
    /**
     * True only when the start action ends in PICK_FOLDER; it hides plain files and switches
     * dialog texts and the context menu to folder selection.
     */
    private var pickFolder = false
    /**
     * Bit set from EXTRA_FILE_PICK_ATTR, tested with `and` against FILE_PICK_ATTR_WRITEABLE.
     */
    private var pickAttrs = 0
    /**
     * Endings compared against a dot and a lowercase extension by accepts; an empty list means
     * every file is accepted.
     */
    private var fileEndings = ArrayList<String>()

    /**
     * This class represents a file/folder in the list view for the file browser.
     */
    private class FileItem(val label: String, val icon: Drawable) : Comparable<FileItem> {
        // Null only for the ".." entry, which is built from a label alone.
        var file: File? = null

        constructor(file: File, icon: Drawable) : this(file.name, icon) {
            this.file = file
        }

        // The leading space sorts folders ahead of files whose names start with any character
        // above a space, e.g. " maps" comes before "a.gpx".
        private fun sortKey(file: File): String = if (file.isDirectory) {
            " ${file.name.lowercase()}"
        } else file.name.lowercase()


        fun compareItems(other: FileItem): Int {
            val thisFile = file
            val otherFile = other.file

            // When either side is the ".." entry, the labels are compared ignoring case.
            return if (thisFile != null && otherFile != null) {
                sortKey(thisFile).compareTo(sortKey(otherFile))
            } else label.compareTo(other.label, true)
        }

        override fun compareTo(other: FileItem): Int = compareItems(other)

    }

    /**
     * Stored in each row's tag so a recycled row reuses its icon and label views without another
     * lookup.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var label: TextView
    }

    /**
     * Adapter for the file item list.
     *
     */
    private class FileItemAdapter(ctx: Context, private val items: ArrayList<FileItem>) : BaseAdapter() {
        private val inflater = LayoutInflater.from(ctx)

        override fun getCount() = items.size

        override fun getItem(i: Int) = items[i]

        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its holder attached.
            if (null == convertView) {
                view = inflater.inflate(LayoutRes.file_browser_item, parent, false)
                holder = ViewHolder().apply {
                    icon = view.findViewById<ImageView>(IdRes.iv_icon)
                    label = view.findViewById<TextView>(IdRes.tv_label)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            holder.label.text = items[i].label
            holder.icon.setImageDrawable(items[i].icon)

            return view
        }

        override fun getItemId(i: Int) = i.toLong()

    }

    private var currentDir = File("/")
    private val items = ArrayList<FileItem>()

    /**
     * Only a directory changes currentDir; for a file the previous directory listing stays on
     * screen while the path text shows the file.
     */
    private fun browseTo(file: File) {
        pathTV.text = file.absolutePath

        try {
            if (file.isDirectory) {
                currentDir = file
                populateList(file.listFiles())
            } else if (pickAttrs and FILE_PICK_ATTR_WRITEABLE == FILE_PICK_ATTR_WRITEABLE && !file.canWrite()) {
                Toast.makeText(this, StringRes.file_not_writable, Toast.LENGTH_SHORT).show()
            } else {
                showOptionsDialog(file)
            }
        } catch (e: Exception) {
            val titlePrefix = getString(StringRes.error_prefix)
            showHint(ErrorFormatter.format(e, titlePrefix))
        }
    }

    /**
     * Stops at the first matching ending.
     */
    private fun endsWithAny(checkItsEnd: String, fileEndings: Array<String>): Boolean {
        fileEndings.forEach { ending ->
            if (checkItsEnd.endsWith(ending)) return true
        }
        return false
    }

    /**
     * A null array, as listFiles gives for a folder it cannot read, leaves the list empty apart
     * from the ".." entry.
     */
    private fun populateList(files: Array<File>?) {
        items.clear()

        val res = resources
        files?.let { itfiles ->
            for (file in itfiles) {
                if (accepts(file)) {
                    val name = file.name

                    // The first matching rule picks the icon, so a name matching both the first
                    // and the second ending list gets the first icon.
                    val itemIcon = when {
                        file.isDirectory -> ContextCompat.getDrawable(this, IconIds.ic_folder)!!
                        endsWithAny(name, res.getStringArray(ArrayRes.file_endings_first)) -> ContextCompat.getDrawable(this, IconIds.ic_file_first)!!
                        endsWithAny(name, res.getStringArray(ArrayRes.file_endings_second)) -> ContextCompat.getDrawable(this, IconIds.ic_file_second)!!
                        endsWithAny(name, res.getStringArray(ArrayRes.file_endings_third)) -> ContextCompat.getDrawable(this, IconIds.ic_file_third)!!
                        res.getStringArray(ArrayRes.file_endings_fourth).any { name.endsWith(it) } -> ContextCompat.getDrawable(this, IconIds.ic_file_fourth)!!
                        name.endsWith(".gpx") -> ContextCompat.getDrawable(this, IconIds.ic_file_gpx)!!
                        name.endsWith(".kml") -> ContextCompat.getDrawable(this, IconIds.ic_file_kml)!!
                        else -> ContextCompat.getDrawable(this, IconIds.ic_file)!!
                    }

                    items += FileItem(file, itemIcon)
                }
            }
        }
        // Sorting happens before ".." is inserted so the up entry always stays at the top.
        items.sort()

        // The root folder has no parent, so it gets no ".." entry.
        if (currentDir.parent != null) {
            val upItem = FileItem("..", res.getDrawable(IconIds.ic_folder_up))
            items.add(0, upItem)
        }

        listAdapter = FileItemAdapter(this, items)
    }

    /**
     * Walks up until an ancestor exists; for "/a/b/c" where only "/a" exists it returns "/a", and
     * if no ancestor exists it returns dir unchanged.
     */
    private fun findExistingParent(dir: File): File {
        var parentDir = dir
        while (true) {
            parentDir = parentDir.parentFile ?: return dir
            if (parentDir.exists()) return parentDir
        }
    }

    private fun returnFile(fileOrDir: File) {
        // The starting intent is reused as the result, so its extras go back to the caller along
        // with the picked file's URI.
        val result = intent
        result.data = Uri.fromFile(fileOrDir)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun showOptionsDialog(file: File) {
        val clickListener = DialogInterface.OnClickListener { _, _ ->
            returnFile(file)
        }

        val builder = AlertDialog.Builder(this).apply {
            setTitle(if (pickFolder) StringRes.select_folder else StringRes.select_file)
            setIcon(IconIds.ic_dialog_confirm)
            // In folder mode the message shows the full path, in file mode only the name.
            setMessage(getString(if (pickFolder) StringRes.select_folder_confirm else StringRes.select_file_confirm, if (pickFolder) file.absolutePath else file.name))
            setPositiveButton(if (pickFolder) StringRes.select_folder else StringRes.select_file, clickListener)
            setNegativeButton(android.R.string.cancel) { _, _ -> }
        }
        builder.create().show()
    }

    private fun showHint(txt: String) {
        hintTV.text = txt
        hintTV.visibility = View.VISIBLE
    }

    private fun goUp() {
        if (currentDir.parent != null) {
            val parent = currentDir.parentFile

            browseTo(parent)
        }
    }

    /**
     * Rules are checked in order, so a hidden folder is rejected even though folders are otherwise
     * always accepted.
     */
    private fun accepts(file: File?) = when {
        file?.name?.startsWith(".") == true -> false // dont show hidden files
        file?.isDirectory == true -> true // directories can always be browsed into
        pickFolder -> false //if we only pick folders, we wont accept files
        else -> fileEndings.isEmpty() || file?.let { FileUtils2.getFileExtension(it) }?.lowercase()?.let {
            val ext = ".$it"
            fileEndings.any { ending -> ext == ending }
        } ?: false
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Item id 1 is the entry added in onCreateContextMenu.
        if (item.itemId == 1) {
            val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
            val o = listView.getItemAtPosition(info.position)
            if (o != null) {
                if (o is FileItem) {
                    val file = o.file
                    // The ".." entry has no file, so choosing it from the menu does nothing but
                    // still consumes the event.
                    if (file != null) {
                        if (pickAttrs and FILE_PICK_ATTR_WRITEABLE == FILE_PICK_ATTR_WRITEABLE && !file.canWrite()) {
                            Toast.makeText(this, StringRes.file_not_writable, Toast.LENGTH_SHORT).show()
                            return true
                        }

                        showOptionsDialog(file)
                    }
                }
            }

            return true
        }

        return super.onContextItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.file_browser)

        pathTV = findViewById(IdRes.tv_path)
        hintTV = findViewById(IdRes.tv_hint)

        val startIntent = intent
        val action = startIntent.action
        // An action matching neither suffix keeps the default file mode.
        if (action != null && action.endsWith("PICK_FILE")) pickFolder = false
        else if (action != null && action.endsWith("PICK_FOLDER")) pickFolder = true

        /*
        * File type restrictions:
        * Only evaluate in file pick mode and if there is a non empty list of
        * accepted file endings.
        */
        do {
            // The do/while(false) block acts as a breakable section: folder mode skips all ending
            // filters, and a non-empty comma list stops the array extra from being read.
            if (pickFolder) break
            // see if custom file endings were requested.
            val fileExt = startIntent.getStringExtra(EXTRA_BROWSEPATH_FILEEXT)
            if (fileExt != null) {
                fileEndings = arrayListOf<String>().apply {
                    // Trailing empty parts are dropped, so ".gpx,.kml," yields two endings.
                    fileExt.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { add(it) }
                }
            }
            if (fileEndings.isNotEmpty()) break

            // see if custom file ending list was requested.
            val fileExtList = startIntent.getStringArrayExtra(EXTRA_BROWSEPATH_FILEEXTLIST)
            if (fileExtList != null) {
                fileEndings = ArrayList()
                for (ext in fileExtList) fileEndings.add(ext)
            }

        } while (false)

        if (startIntent.hasExtra(EXTRA_FILE_PICK_ATTR)) {
            pickAttrs = startIntent.getIntExtra(EXTRA_FILE_PICK_ATTR, 0)
        }

        if (startIntent.hasExtra(EXTRA_TITLETEXT)) {
            val titleText = startIntent.getStringExtra(EXTRA_TITLETEXT)
            if (!titleText.isNullOrBlank()) title = titleText
        }

        val hintText = startIntent.getStringExtra(EXTRA_HINTTEXT)
        if (!hintText.isNullOrBlank()) showHint(hintText)

        // On recreation the saved folder is browsed only if it still exists.
        if (savedInstanceState != null) {
            val path = savedInstanceState.getString(STATE_CURRENT_DIR)
            path?.let {
                val curDir = File(path)
                if (curDir.exists()) browseTo(curDir)
            }
        } else {
            var startFile: File? = null
            // A start path that does not exist falls back to its nearest existing ancestor, and
            // without one the external storage folder is used.
            if (startIntent.hasExtra("start.dir")) {
                val startPath = startIntent.getStringExtra("start.dir")
                if (startPath != null) startFile = File(startPath)
                if (startFile != null) {
                    if (startFile.exists()) {
                        startFile = startFile
                    } else {
                        startFile = findExistingParent(startFile)
                    }
                }
            }

            if (startFile == null) {
                startFile = Environment.getExternalStorageDirectory()
            }

            browseTo(startFile)
        }

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        registerForContextMenu(listView)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // The select entry is added only in folder mode, letting a folder be chosen by long press
        // without opening it.
        if (pickFolder) menu.add(0, 1, 0, if (pickFolder) StringRes.select_folder else StringRes.select_file)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Apart from "..", the clicked row's label is resolved against currentDir, so a folder is
     * opened and a file leads to the confirmation dialog.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        if (".." == items[position].label) {
            goUp()
        } else {
            browseTo(File(currentDir, items[position].label))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in onCreate.
        outState.putString(STATE_CURRENT_DIR, currentDir.absolutePath)
    }

    companion object {
        const val EXTRA_TITLETEXT = "com.miberen.filebrowser.TITLETEXT"
        const val EXTRA_FILE_PICK_ATTR = "com.miberen.filebrowser.FILE_PICK_ATTR"
        const val EXTRA_HINTTEXT = "de.miberen.tilemapview.util.HINTTEXT"
        const val EXTRA_BROWSEPATH_FILEEXT = "de.miberen.tilemapview.util.FILEEXT"
        const val EXTRA_BROWSEPATH_FILEEXTLIST = "de.miberen.tilemapview.util.FILEEXT_ARRAY"

        /**
         * File picked needs to have a write access.
         */
        const val FILE_PICK_ATTR_WRITEABLE = 0x2

        private const val STATE_CURRENT_DIR = "current_directory"
    }
}
