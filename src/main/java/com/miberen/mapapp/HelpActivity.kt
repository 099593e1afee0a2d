/*
 * Shows bundled HTML help in a WebView, with a side drawer index built from a CSV asset, in-page
 * search, font size steps and printing of a bundled PDF. onCreate parses the index into
 * IndexGroup/IndexItem objects for the ExpandableListAdapter, then loads the page, optionally at
 * an anchor passed in the intent; index clicks reload the same page at another anchor.
 * onCreateOptionsMenu builds menu ids 1 to 4 and sets searchItem, which later menu, home and back
 * handling read. The font step is shared with the inner FontSizeActionProvider and saved to
 * preferences in onPause.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ActionProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.DecimalFormat

import kotlin.concurrent.thread

import app.util.AppLog
import app.util.ErrorFormatter
import app.util.FileUtils2
import app.util.WebSafeBase64

import com.miberen.mapapp.ui.EdgeToEdgeHelper

import com.miberen.mapapp.R
import com.miberen.mapapp.R as LibR

class HelpActivity : AppCompatActivity(), ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener {

    companion object

    /**
     * WebView default font size read once in onCreate; every font step is computed relative to it.
     */
    internal var defaultFontSize: Int = 0
    /**
     * Size change per font step, a quarter of the default, so each step is 25%: a default of 16
     * gives 4 per step.
     */
    internal var fontScale: Float = 0f
    /**
     * Current font step, restored from preference "ft.sz_n" in onCreate and saved in onPause; the
     * buttons keep it between -2 and 2.
     */
    internal var fontStep: Int = 0
    /**
     * Internal so the inner FontSizeActionProvider can change its settings.
     */
    internal lateinit var webview: WebView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var listIndex: ExpandableListView
    private lateinit var searchItem: MenuItem
    private var indexAdapter: ExpandableListAdapter? = null
    /**
     * Page URL without an anchor; index clicks append "#href" to it. Stays null until onCreate
     * sets it, and clicks do nothing while it is null.
     */
    private var baseUrl: String? = null
    /**
     * Last submitted search text, kept so the find listener can name it in the no-match toast.
     */
    internal var query = ""

    /**
     * Uses the asset path built by buildAssetPath when that asset exists in the APK, otherwise the
     * fixed default; the PDF and index lookups below follow the same rule.
     */
    private fun getHelpHtmlPath(): String {
        val am = applicationContext.assets
        val localName = WebSafeBase64.buildAssetPath("help/help", ".html")
        return if (WebSafeBase64.assetExists(am, localName)) localName else "help/help.html"
    }

    private fun getHelpPdfPath(): String {
        val am = applicationContext.assets
        val localName = WebSafeBase64.buildAssetPath("help/help", ".pdf")
        return if (WebSafeBase64.assetExists(am, localName)) localName else "help/help.pdf"
    }

    private fun getIndexCsvPath(): String {
        val am = applicationContext.assets
        val localName = WebSafeBase64.buildAssetPath("help/index", ".csv")
        return if (WebSafeBase64.assetExists(am, localName)) localName else "help/index.csv"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)

        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdgeHelper.applyInsets(contentView)

            enableEdgeToEdge()
        }

        webview = findViewById(R.id.webview)

        val wvSettings = webview.settings
        wvSettings.builtInZoomControls = false
        webview.webViewClient = HelpWebViewClient()
        defaultFontSize = wvSettings.defaultFontSize
        // Float division, so odd defaults keep fractional steps until applyFontSize truncates the
        // sum.
        fontScale = defaultFontSize / 4f

        val pref = this.getPreferences(0)
        // Default 0 means the first launch shows the unscaled WebView size.
        fontStep = pref.getInt("ft.sz_n", 0)

        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setScrimColor(Color.parseColor("#33000000"))
        listIndex = findViewById(R.id.list_index)

        supportActionBar?.let { ab ->
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }

        // Optional anchor that the first load jumps to, for example "help/help.html#intro".
        val helpAnchorId = intent.extras?.getString("helpAnchorId")
        // The index is loaded before the page; a missing asset throws here out of onCreate, while
        // parse errors are caught inside loadIndex.
        val indexCsv = assets.open(getIndexCsvPath())
        loadIndex(indexCsv)

        val baseUrlAssetPath = getHelpHtmlPath()
        baseUrl = "file:///android_asset/$baseUrlAssetPath"
        val bldr = StringBuilder(baseUrlAssetPath)
        if (helpAnchorId != null) {
            bldr.append("#$helpAnchorId")
        }
        val urlPath = bldr.toString()
        webview.loadUrl("file:///android_asset/$urlPath")
        // Called repeatedly while matches are counted; the toast waits for isDoneCounting so a
        // partial count of zero does not trigger it.
        webview.setFindListener {
            activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            AppLog.logDebug("activeMatchOrdinal: $activeMatchOrdinal, numberOfMatches: $numberOfMatches, isDoneCounting: $isDoneCounting")
            if (numberOfMatches == 0 && isDoneCounting) {
                Toast.makeText(this, getString(R.string.no_match_found_for_x, query), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads one IndexItem per line: a level-0 line opens a new group, and every other line is
     * added to the latest group. Lines before the first group are dropped because group is still
     * null.
     */
    private fun loadIndex(inStream: InputStream) {

        val groups = ArrayList<IndexGroup>()

        try {
            // use closes the reader and the asset stream even when a line fails to parse.
            BufferedReader(InputStreamReader(inStream)).use {
                var line = it.readLine()
                var group: IndexGroup? = null
                while (line != null) {
                    val item = IndexItem(line)
                    if (item.level == 0) {
                        group = IndexGroup(item.title, item.href)
                        groups.add(group)
                    } else {
                        group?.also { itemGroup ->
                            itemGroup.items += item
                        }
                    }
                    line = it.readLine()
                }
            }

            // The adapter and listeners are only set once the whole file is read, so any exception
            // leaves the index list empty.
            indexAdapter = ExpandableListAdapter(layoutInflater, groups)
            listIndex.setAdapter(indexAdapter)
            listIndex.setOnChildClickListener(this)
            listIndex.setOnGroupClickListener(this)

            // Every group starts expanded, so all entries are visible when the drawer opens.
            for (i in 0 until groups.size) {
                listIndex.expandGroup(i, true)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Menu ids: 1 index, 2 fonts, 3 search, 4 print; onPrepareOptionsMenu and
        // onOptionsItemSelected match on these numbers.
        val miSearch = menu.add(0, 3, 0, R.string.search)
        miSearch.setIcon(R.drawable.ic_search)
        miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        // Needs an action bar in the theme; its themed context gives the SearchView the bar's
        // styling.
        val actionBar = supportActionBar!!
        val sv = SearchView(actionBar.themedContext)
        sv.isIconifiedByDefault = false
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false for blank text lets the SearchView handle the submit itself, and
                // no search runs.
                if (query.isBlank()) return false
                this@HelpActivity.query = query
                webview.findAllAsync(query)
                return true
            }

            // No search while typing; findAllAsync only runs on submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        miSearch.actionView = sv
        searchItem = miSearch
        miSearch.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Invalidating makes onPrepareOptionsMenu hide the font item while the search
                // field takes the bar, then focus and keyboard go to the field.
                invalidateOptionsMenu()
                item.actionView?.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Clears the WebView highlights from the last findAllAsync when search closes, and
                // restores the font item.
                webview.clearMatches()
                invalidateOptionsMenu()
                return true
            }
        })

        val fontSizeConfigMenuItem = menu.add(0, 2, 0, "Fonts")
        // The font item shows the provider's custom view instead of a plain title.
        MenuItemCompat.setActionProvider(fontSizeConfigMenuItem, FontSizeActionProvider(this))
        fontSizeConfigMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val miIndex = menu.add(0, 1, 0, R.string.index)
        miIndex.setIcon(R.drawable.ic_index)
        miIndex.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val miPrintHelp = menu.add(0, 4, 0, R.string.print)
        miPrintHelp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // searchItem is set in onCreateOptionsMenu, which the framework runs before this method.
        menu.findItem(2).let {
            it.isVisible = !searchItem.isActionViewExpanded
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            3 -> {
                searchItem.expandActionView()
                searchItem.actionView?.requestFocus()
                true
            }
            4 -> {
                printHelpPdf()
                true
            }
            1 -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                }
                true
            }
            // Up steps back one layer at a time: close the drawer first, then the search field,
            // and only then leave the activity.
            android.R.id.home -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    true
                } else if (searchItem.isActionViewExpanded) {
                    searchItem.collapseActionView()
                    true
                } else {
                    finish()
                    true
                }
            }
            else -> false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back follows the same order as the Up button, but also sets the exit animation when
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT)
                return true
            } else if (searchItem.isActionViewExpanded) {
                searchItem.collapseActionView()
                return true
            } else {
                finish()
                overridePendingTransition(LibR.anim.enter_anim, LibR.anim.exit_anim)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Copies the help PDF from the assets to the cache dir off the UI thread, then prints it
    private fun printHelpPdf() {
        val act = this
        thread {
            val pdfAssetPath = act.getHelpPdfPath()
            val pdfFile = File(act.cacheDir, "help.pdf")
            FileUtils2.copyStreamToFile(act.assets.open(pdfAssetPath), pdfFile)
            act.runOnUiThread {
                if (!pdfFile.exists()) {
                    Toast.makeText(act, act.getString(R.string.file_not_found_x, pdfFile.name), Toast.LENGTH_SHORT).show()
                } else {
                    act.printPdf(pdfFile)
                }
            }
        }
    }

    /**
     * Sends the cached PDF to the print framework with monochrome A4 as the initial attributes.
     */
    private fun printPdf(pdfFile: File) {
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        val attrBuilder = PrintAttributes.Builder()
        attrBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
        attrBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        val attributes = attrBuilder.build()
        try {
            printManager.print(getString(R.string.help), object : PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: PrintAttributes,
                    newAttributes: PrintAttributes,
                    cancellationSignal: CancellationSignal,
                    callback: PrintDocumentAdapter.LayoutResultCallback,
                    extras: Bundle
                ) {
                    // A cancelled layout must be reported through onLayoutCancelled, and no layout
                    // result is sent.
                    if (cancellationSignal.isCanceled) {
                        callback.onLayoutCancelled()
                        return
                    }
                    // The page count is left unknown and the layout is always reported as changed,
                    // so the framework asks onWrite for output after every attribute change.
                    val info = PrintDocumentInfo.Builder(this@HelpActivity.getString(R.string.help))
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build()
                    callback.onLayoutFinished(info, true)
                }

                override fun onWrite(
                    pages: Array<PageRange>,
                    destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal,
                    callback: PrintDocumentAdapter.WriteResultCallback
                ) {
                    try {
                        // Streams the whole file unchanged whatever page ranges were requested, so
                        // ALL_PAGES is reported as written.
                        FileInputStream(pdfFile).copyTo(FileOutputStream(destination.fileDescriptor))
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (e: FileNotFoundException) {
                        AppLog.logError(e)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
            }, attributes)
        } catch (e: Exception) {
            // Errors thrown by print() itself, such as no print service, are logged and shown to
            // the user.
            AppLog.logError(e)
            Toast.makeText(this, ErrorFormatter.getMessage(e, this), Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()

        this.getPreferences(0).edit().putInt("ft.sz_n", fontStep).apply()
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {

        (indexAdapter?.getChild(groupPosition, childPosition) as IndexItem?)?.also { item ->
            baseUrl?.let { baseUrl ->
                webview.loadUrl("${baseUrl}#${item.href}")
                drawerLayout.closeDrawer(Gravity.RIGHT)
                return true
            }
        }
        return false
    }

    override fun onGroupClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        id: Long
    ): Boolean {
        (indexAdapter?.getGroup(groupPosition) as IndexGroup?)?.also { group ->
            baseUrl?.let { baseUrl ->
                webview.loadUrl("${baseUrl}#${group.href}")
                drawerLayout.closeDrawer(Gravity.RIGHT)
                return true
            }
        }

        return false
    }

    /**
     * Adds the decrease/increase controls and percentage label in the menu; it reads and writes
     * the activity's font fields directly.
     */
    private inner class FontSizeActionProvider constructor(context: Context) : ActionProvider(context) {

        private lateinit var tv: TextView
        private lateinit var decBt: ImageButton
        private lateinit var incBt: ImageButton

        /**
         * The % pattern multiplies by 100, so a ratio of 1.5 shows as "150%".
         */
        private val percentFormat = DecimalFormat("###%")

        override fun onCreateActionView(): View {
            val act = this@HelpActivity
            // Inflates with the platform Theme so the custom layout does not take the activity
            // theme's styling.
            val inflater: LayoutInflater = act.layoutInflater.cloneInContext(ContextThemeWrapper(act, android.R.style.Theme))
            val view = inflater.inflate(LibR.layout.font_size_action, null)
            tv = view.findViewById(LibR.id.tv_font_size)

            decBt = view.findViewById(LibR.id.bt_decrease)
            decBt.setOnClickListener { decrease(act, it) }

            incBt = view.findViewById(LibR.id.bt_increase)
            incBt.setOnClickListener { increase(act, it) }

            // Applies the restored step as soon as the menu view exists, so a saved size reappears
            // after a restart.
            applyFontSize(fontStep)

            return view
        }

        /**
         * Steps down only from -1 or above, so the lowest step is -2 (50% of default).
         */
        private fun decrease(act: HelpActivity, view: View) {
            if (act.fontStep < -1) {
            } else {
                act.fontStep = act.fontStep - 1
                applyFontSize(act.fontStep)
            }
        }

        /**
         * Steps up only from 1 or below, so the highest step is 2 (150% of default).
         */
        private fun increase(act: HelpActivity, view: View) {
            if (act.fontStep > 1) {
            } else {
                act.fontStep = act.fontStep + 1
                applyFontSize(act.fontStep)
            }
        }

        private fun applyFontSize(step: Int) {
            // Example: default 16, scale 4, step -1 gives 12, which shows as "75%".
            val newFontSize = (defaultFontSize + (fontScale * step)).toInt()
            val wv = webview
            val settings = wv.settings
            settings.defaultFontSize = newFontSize

            val sz = newFontSize.toFloat()
            val pct = sz / defaultFontSize

            tv.text = percentFormat.format(pct)
            updateButtons()
        }

        private fun updateButtons() {
            // Turns each button off once its limit is reached, matching the checks in decrease and
            // increase.
            decBt.isEnabled = fontStep >= -1
            incBt.isEnabled = fontStep <= 1
        }
    }

    /**
     * A level-0 index entry; items holds the deeper entries that follow it in the CSV.
     */
    class IndexGroup(val title: String, val href: String) {
        val items = ArrayList<IndexItem>()
    }

    /**
     * Parses one CSV line "title;href;level". "Intro;intro;0" gives level 0. "Intro;intro" logs an
     * error and defaults to level 1. A line without href throws out of init and ends loadIndex.
     */
    class IndexItem(s: String) {

        val title: String
        val href: String
        val level: Int

        init {
            // Trailing empty fields are removed, so "A;b;" has two elements and falls back to
            // level 1.
            val elems = s.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            title = elems[0]
            href = elems[1]
            var lvl = 1
            try {
                lvl = elems[2].toInt()
            } catch (e: Exception) {
                AppLog.logError(e)
            }
            level = lvl
        }

        override fun toString(): String {
            return "$title ($href)"
        }
    }

    /**
     * Shows each IndexGroup as a group row and its items as children. Positions map directly onto
     * the lists built by loadIndex.
     */
    private class ExpandableListAdapter(
        private val inflater: LayoutInflater,
        private val itemGroups: ArrayList<IndexGroup>
    ) : BaseExpandableListAdapter() {
        override fun getGroup(groupPosition: Int): Any = itemGroups[groupPosition]

        override fun getChild(groupPosition: Int, childPosition: Int): Any =
            itemGroups[groupPosition].items[childPosition]

        override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
        override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
        override fun hasStableIds() = true

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {

            val view: View
            val vh: ViewHolder
            // Reuses the row and its ViewHolder when the list gives back a recycled view; the
            // layout root must be a TextView.
            if (convertView == null) {
                view = inflater.inflate(R.layout.help_index_group, null)
                vh = ViewHolder(view as TextView)
                view.tag = vh
            } else {
                vh = convertView.tag as ViewHolder
                view = convertView
            }

            val group = getGroup(groupPosition) as IndexGroup
            vh.tv.text = group.title

            return view
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {

            val view: View
            val vh: ViewHolder
            val item = itemGroups[groupPosition].items[childPosition]

            if (convertView == null) {
                view = inflater.inflate(R.layout.help_index_child, parent, false)
                vh = ViewHolder(view as TextView)
                view.tag = vh
            } else {
                vh = convertView.tag as ViewHolder
                view = convertView
            }

            vh.tv.text = item.title

            return view
        }

        override fun getGroupCount() = itemGroups.size

        override fun getChildrenCount(groupPosition: Int) =
            itemGroups[groupPosition].items.size

        /**
         * One child view type, so any recycled child view can be reused for any child.
         */
        override fun getChildTypeCount(): Int {
            return 1
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        private class ViewHolder(val tv: TextView)
    }
}
