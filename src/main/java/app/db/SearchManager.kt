/*
 * Runs a place search across a fixed list of search providers in parallel, merges and deduplicates
 * their hits, groups them by category, sorts them by distance or by name match, and labels them
 * for display. Each call to search builds a fresh thread pool and waits up to five seconds for the
 * providers. When anything is found, it records the trimmed term in a local SQLite history table
 * and keeps the outcome in lastSearch. getSuggestions feeds a search box by merging history,
 * waypoints, tracks, routes, cities and, on tablets, remote query suggestions into a MatrixCursor,
 * which SuggestionAdapter renders with a type label per row. The provider list is fixed in the
 * constructor, and its size also sets the pool size.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.ConnectivityManager
import android.provider.BaseColumns
import android.view.View
import android.widget.TextView
import androidx.cursoradapter.widget.SimpleCursorAdapter
import app.geo.CoordinateSearchProvider
import app.geo.GeoNamesSearchProvider
import app.geo.GeocoderSearchProvider
import app.geo.LatLonSearchProvider
import app.geo.MgrsSearchProvider
import app.geo.NominatimSearchProvider
import app.geo.PhotonSearchProvider
import app.geo.SearchProvider
import app.query.QueryOptionsBuilder
import com.miberen.mapapp.R.string as StringRes
import app.suggest.QuerySuggestionProvider
import app.suggest.SuggestionSearchProvider
import app.util.AppLog
import app.util.NetworkUtils
import com.miberen.mapapp.AppResources
import com.miberen.mapapp.CategorizedSearchResults
import com.miberen.mapapp.CitiesDatabase
import com.miberen.mapapp.CitySearchProvider
import com.miberen.mapapp.LazyHolder
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Manages various aspects of queries, anything around searches. This includes
 *
 * - Search providers
 * - Search results
 * - Search history
 * - Search suggestions/autocomplete
 *
 */
class SearchManager internal constructor(context: Context) {

    /**
     * Application context taken from the constructor argument, so nothing here keeps a passed-in
     * activity alive.
     */
    private val appContext: Context
    private val db: SQLiteDatabase
    var previousSearch: SearchResponse? = null
        private set
    /**
     * Set by search and listResults; it wraps the very list returned to the caller, not a copy.
     */
    var lastSearch: SearchResponse? = null
        private set

    /**
     * Queried with term and map bounds on every search, in the order added in init; its size fixes
     * the thread pool size.
     */
    private val providers = ArrayList<SearchProvider>()
    /**
     * Any one of these characters makes getSuggestions skip every lookup; this includes '%' and
     * '_', so user text never adds LIKE wildcards. '-' sits last so it is a literal inside the
     * class.
     */
    private val specialCharPattern: Pattern = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]~-]")

    /**
     * Queried through searchNear, and only when search is given a location.
     */
    private val locationProviders = ArrayList<SearchProvider>()
    private val maxPoolSize: Int
    private val corePoolSize: Int
    private val connectivityManager: ConnectivityManager

    /**
     * Letters for the per-result part of a label; the index wraps after 26.
     */
    private val alphabet: Array<Char> = arrayOf('a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z')

    companion object : LazyHolder<Context, SearchManager>(CacheFactory) {

        // Returns the instance held by LazyHolder, creating it from ctx on first use.
        fun getInstance(ctx: Context): SearchManager = getOrCreate(ctx)

        const val MAX_SIZE: Int = 8
        private val COLUMNS = arrayOf(BaseColumns._ID, "term", "time")

        // Besides the base reset, also resets CitiesDatabase, which getSuggestions queries for
        // city names.
        override fun reset() {
            super.reset()
            CitiesDatabase.reset()
        }

        // Runs one provider synchronously on a pool thread and appends its hits to the shared
        // list. The whole batch goes in under one lock on outlist, so concurrent providers never
        // touch the ArrayList at the same time. contains uses equals, so a hit already added by
        // another provider is dropped. A null or empty result adds nothing.
        private inline fun collectProviderResults(
            provider: SearchProvider,
            context: Context,
            s: String,
            box: BBox84,
            outlist: ArrayList<SearchResult>
        ) {
            val result = provider.search(context, s, box)
            if (result != null && result.isNotEmpty()) {
                synchronized(outlist) {
                    result.forEach { item ->
                        if (!outlist.contains(item)) {
                            outlist.add(item)
                        }
                    }
                }
            }
        }

        // Same merge as collectProviderResults but through searchNear with the location. It takes
        // the lock once per item, so other providers' items may land between this provider's
        // items.
        private inline fun collectLocationResults(
            provider: SearchProvider,
            context: Context,
            s: String,
            box: BBox84,
            location: Location,
            outlist: ArrayList<SearchResult>
        ) {
            val result = provider.searchNear(context, s, box, location)
            if (!result.isNullOrEmpty()) {
                result.forEach { item ->
                    synchronized(outlist) {
                        if (!outlist.contains(item)) {
                            outlist.add(item)
                        }
                    }
                }
            }
        }
    }

    init {
        this.appContext = context.applicationContext
        db = SearchDbHelper(appContext).writableDatabase

        // search providers
        try {
            providers.add(CitySearchProvider(appContext))
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        providers.add(LatLonSearchProvider())
        providers.add(GeoNamesSearchProvider())
        providers.add(MgrsSearchProvider())

        // Providers from the app-specific registry sit between the offline parsers and the online
        // geocoders; a failing registry lookup is logged and skipped.
        try {
            val costumizedProvider = MapAppSpecificsProvider.get(appContext).getRegistry(appContext).query(QueryOptionsBuilder())
            if (costumizedProvider.isNotEmpty()) {
                costumizedProvider.forEach { providers.add(it) }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        providers.add(PhotonSearchProvider())
        providers.add(NominatimSearchProvider())
        providers.add(GeocoderSearchProvider())

        providers.add(WaypointSearchProvider())
        providers.add(TrackSearchProvider())
        providers.add(RouteSearchProvider())

        // Added only on tablets, matching the tablet check in isQuerySuggestionEnabled.
        if (appContext.resources.getBoolean(AppResources.is_tablet)) {
            providers.add(SuggestionSearchProvider())
        }

        locationProviders.add(CoordinateSearchProvider())

        // One core thread per provider. Core and max are equal, so the pool never grows past this
        // and extra tasks wait in the unbounded queue.
        maxPoolSize = providers.size
        corePoolSize = maxPoolSize
        connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun hasSpecialChars(s: String): Boolean {
        return specialCharPattern.matcher(s).find()
    }

    /**
     * A new executor for each search, which searchProviders shuts down after submitting. A thread
     * starts for each submission below the core size, so each provider gets its own thread.
     * Location tasks wait in the queue only when every provider was submitted.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        val executor = ThreadPoolExecutor(corePoolSize, maxPoolSize, 5000L, TimeUnit.SECONDS, LinkedBlockingQueue())
        executor.setThreadFactory(BackgroundThreadFactory())
        return executor
    }

    /**
     * Removes every history row but keeps the table, so later saves still work.
     */
    fun clearHistory() {
        db.execSQL("delete from searches")
    }

    /**
     * Returns a cursor with suggestions for the given text, taken from the search history,
     * waypoints, tracks, routes, cities and, if enabled, the query suggestion provider.
     */
    fun getSuggestions(ctx: Context, text: String): Cursor {
        // Holds data-class values, so an identical term, type and item id counts once. The same
        // name found as history and as a waypoint stays twice because the type differs.
        val suggestions = HashSet<SearchSuggestion>()

        // Blank text, or text with a special character, yields an empty cursor that still has the
        // four columns.
        if (!text.isBlank() && !hasSpecialChars(text)) {
            // One try covers all sources. An error in one source keeps what earlier sources added
            // but skips every later source.
            try {
                // history
                val cHistory = db.query("searches", arrayOf("term"), "term LIKE ?", arrayOf("$text%"), null, null, null)
                cHistory.use { c ->
                    while (c.moveToNext()) {
                        // Type 0 marks history; SuggestionViewBinder maps the type number to a
                        // label.
                        suggestions.add(SearchSuggestion(c.getString(c.getColumnIndexOrThrow("term")), 0))
                    }
                }

                // waypoints
                val cWaypoints = WayPointRepository.getOrCreate(ctx).database.query("waypoints", arrayOf("name", BaseColumns._ID), "name LIKE ?", arrayOf("%$text%"), null, null, null)
                cWaypoints?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(c.getColumnIndexOrThrow("name"))
                        val id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                        // Waypoint, track and route rows carry their _id in itemId; history, city
                        // and query suggestions keep the default -1.
                        suggestions.add(SearchSuggestion(name, 2, id))
                    }
                }

                // tracks
                val cTracks = TrackDatabase.getOrCreate(ctx).database.query("tracks", arrayOf("name", BaseColumns._ID), "name LIKE ?", arrayOf("$text%"), null, null, null)
                cTracks?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(c.getColumnIndexOrThrow("name"))
                        val id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                        suggestions.add(SearchSuggestion(name, 3, id))
                    }
                }

                // routes
                val cRoutes = RouteDatabase.getOrCreate(ctx).database.query("routes", arrayOf("name", BaseColumns._ID), "name LIKE ? OR desc LIKE ?", arrayOf("%$text%", "%$text%"), null, null, null)
                cRoutes?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(c.getColumnIndexOrThrow("name"))
                        val id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                        suggestions.add(SearchSuggestion(name, 4, id))
                    }
                }

                // cities
                val citiesCursor = CitiesDatabase.getOrCreate(ctx).database.query("cities", arrayOf("label"), "label LIKE ?", arrayOf("$text%"), null, null, null)
                citiesCursor?.use { c ->
                    while (c.moveToNext() && suggestions.size < 25) {
                        suggestions.add(SearchSuggestion(c.getString(c.getColumnIndexOrThrow("label")), 1))
                    }
                }

                // isQuerySuggestionEnabled already requires a tablet, a network connection and
                // provider availability.
                if (isQuerySuggestionEnabled(ctx)) {
                    if (QuerySuggestionProvider.isAvailable()) {
                        val extended = QuerySuggestionProvider.getOrCreate(ctx).suggest(text)
                        extended.forEach { suggestions.add(SearchSuggestion(it, 11)) }
                    }
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }

        // CursorAdapter needs an _id column, so _id is a running counter 0, 1, 2… in sorted order.
        // Sorting uses case-sensitive compareTo, so "Zoo" comes before "apple".
        val matrixCursor = MatrixCursor(arrayOf(BaseColumns._ID, "term", "sugType", "itemId"))
        var c = 0
        for (sug in suggestions.sortedWith(SuggestionComparator())) {
            matrixCursor.newRow()
                .add(BaseColumns._ID, c++)
                .add("term", sug.term)
                .add("sugType", sug.type)
                .add("itemId", sug.itemId)
        }

        return matrixCursor
    }

    /**
     * Returns -1 when the count query fails, which callers can tell apart from an empty history
     * (0).
     */
    fun getHistoryCount(): Int {
        return try {
            db.compileStatement("SELECT COUNT(_id) FROM searches").simpleQueryForLong().toInt()
        } catch (e: Exception) {
            AppLog.logError(e)
            -1
        }
    }

    fun isQuerySuggestionEnabled(ctx: Context): Boolean {
        return ctx.resources.getBoolean(AppResources.is_tablet) && NetworkUtils.isOnline(ctx) && QuerySuggestionProvider.isAvailable()
    }

    /**
     * Perform a search with the given search term and, if present, a location.
     *
     * If location is present, each result is augmented with a distance to the given location.
     *
     * If only a term is given the results are sorted by term.
     */
    fun search(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?): ArrayList<CategorizedSearchResults> {
        val result = ArrayList<CategorizedSearchResults>()
        // With catResults false, distances are set but the flat list is not sorted; sorting
        // happens per category below.
        val response = searchProviders(ctx, searchTerm, mapViewBounds, location, false)
        // A null response (nothing submitted, or interrupted) and an empty one both leave result
        // empty, but lastSearch is still replaced.
        if (!response.isNullOrEmpty()) {
            val catResults = HashMap<String, CategorizedSearchResults>()

            // index records 1-based arrival order before any sorting.
            var c = 1
            response.forEach { sr ->
                sr.index = c++
                val cat = sr.category
                if (catResults.containsKey(cat)) {
                    val categorized = catResults[cat]!!
                    categorized.results.add(sr)
                    // score is overwritten with each added hit, so a category ends up with the
                    // distance of its last hit in response order.
                    categorized.score = sr.distance
                } else {
                    val categorized = CategorizedSearchResults(cat)
                    categorized.results.add(sr)
                    categorized.score = sr.distance
                    catResults[cat] = categorized
                }
            }

            // Category order follows HashMap iteration, which is unspecified. Only with a location
            // are categories reordered below by score.
            for (key in catResults.keys) {
                catResults[key]?.let { r ->
                    sortResults(r.results, location, searchTerm)
                    result.add(r)
                }
            }

            if (result.isNotEmpty() && location != null) {
                sortCategories(result)
            }

            // Labels are assigned after all sorting, so they follow display order.
            assignLabels(result)
        }

        lastSearch = SearchResponse(searchTerm, location, result)

        return result
    }

    /**
     * Makes [results] of a search outside the providers (the nearby search, app.geo.GroupDialogLauncher) the last
     * search, labelled like the providers' results, for the results list (SearchResultsFragment).
     */
    fun listResults(searchTerm: String, location: Location?, results: ArrayList<CategorizedSearchResults>) {
        // Writes labels into the given lists in place, and that same list becomes lastSearch.
        assignLabels(results)
        lastSearch = SearchResponse(searchTerm, location, results)
    }

    /**
     * catResLen is the number of categories; it decides between the two label styles in
     * formatLabel.
     */
    private fun assignLabels(result: ArrayList<CategorizedSearchResults>) {
        val catResLen = result.size
        var catCount = 0
        result.forEach { r ->
            val catIdx = catCount++
            var srCount = 0
            r.results.forEach { sr ->
                val srIdx = srCount++

                sr.label = formatLabel(catIdx, srIdx, catResLen)
            }
        }
    }

    /**
     * With several categories, the label is the 1-based category number plus a letter: category
     * index 1 and result index 2 give "2c". With one category, it is a plain 1-based number:
     * result index 4 gives "5".
     */
    private fun formatLabel(catIdx: Int, srIdx: Int, catResLen: Int): String {
        return if (catResLen > 1) "${catIdx + 1}${alphabetChar(srIdx)}" else (srIdx + 1).toString()
    }

    /**
     * Wraps around: index 27 gives 27 % 26 = 1, so 'b', and labels repeat after 26 results in a
     * category.
     */
    private fun alphabetChar(i: Int): Char {
        return alphabet[i % alphabet.size]
    }

    /**
     * Returns null when no provider could run (all need internet while offline) or the wait is
     * interrupted; otherwise it returns a snapshot of merged hits. With catResults true, the flat
     * list is also sorted; search passes false.
     */
    private fun searchProviders(ctx: Context, searchTerm: String, mapViewBounds: BBox84, location: Location?, catResults: Boolean): ArrayList<SearchResult>? {
        val isOnline = NetworkUtils.isOnline(ctx)

        val executor = createExecutor()
        val results = ArrayList<SearchResult>()

        var anySubmitted = false
        providers.forEach { sp ->
            if (isOnline || !sp.requiresInternetConnection()) {
                executor.submit {
                    collectProviderResults(sp, ctx, searchTerm, mapViewBounds, results)
                }
                anySubmitted = true
            }
        }

        if (location != null) {
            locationProviders.forEach { sp ->
                if (isOnline || !sp.requiresInternetConnection()) {
                    executor.submit {
                        collectLocationResults(sp, ctx, searchTerm, mapViewBounds, location, results)
                    }
                    anySubmitted = true
                }
            }
        }

        if (!anySubmitted) {
            return null
        }

        try {
            // shutdown lets already queued tasks finish but accepts no new ones. awaitTermination
            // returns after at most five seconds whether or not every provider is done, and the
            // copy holds whatever was added by then.
            executor.shutdown()
            executor.awaitTermination(5000L, TimeUnit.MILLISECONDS)

            val finalResults = ArrayList<SearchResult>()
            // Copying under the same lock the tasks use keeps a late task from changing the list
            // mid-copy.
            synchronized(results) {
                finalResults.addAll(results)
            }

            if (catResults) {
                sortResults(finalResults, location, searchTerm)
            } else if (location != null) {
                for (sr in finalResults) {
                    // distanceTo gives meters along the WGS84 ellipsoid.
                    sr.distance = sr.location.distanceTo(location).toFloat()
                }
            }

            if (finalResults.isNotEmpty()) {
                // History is saved only when some provider returned a hit, and always with the
                // trimmed term.
                saveSearchTerm(searchTerm.trim())
            }

            return finalResults
        } catch (e: InterruptedException) {
            AppLog.logError(e)
            return null
        }
    }

    /**
     * Matches case-insensitively: searching "Berlin" after "berlin" only refreshes the time of the
     * existing row and keeps its stored spelling. A new term gets a row with the current time in
     * milliseconds.
     */
    private fun saveSearchTerm(term: String) {
        var found = false
        val values = ContentValues()
        val c = db.rawQuery("SELECT _id , term FROM searches WHERE term =? COLLATE NOCASE;", arrayOf(term))

        c.use { cursor ->
            if (cursor.moveToFirst()) {
                found = true

                val idx = cursor.getColumnIndexOrThrow(BaseColumns._ID)
                val id = cursor.getLong(idx)
                values.put("time", System.currentTimeMillis())
                db.update("searches", values, "_id=?", arrayOf(id.toString()))
                AppLog.logDebug("Search term $term already present, db entry updated...")
            }
        }

        if (!found) {
            values.put("time", System.currentTimeMillis())
            values.put("term", term)
            db.insert("searches", "term", values)
        }
    }

    /**
     * A null list does nothing. With a location, distances are recomputed and hits sorted nearest
     * first; otherwise they are sorted by TermComparator.
     */
    private fun sortResults(list: ArrayList<SearchResult>?, location: Location?, searchTerm: String) {
        if (list == null) return
        if (location != null) {
            for (sr in list) {
                sr.distance = sr.location.distanceTo(location).toFloat()
            }
            list.sortWith(DistanceComparator())
        } else {
            list.sortWith(TermComparator(searchTerm))
        }
    }

    private fun sortCategories(list: ArrayList<CategorizedSearchResults>) {
        list.sortWith(CategoryDistanceComparator())
    }

    /**
     * Sorts by how the name matches the search term: exact matches first, then names
     * starting with the term, then names containing it, the rest alphabetically.
     */
    class TermComparator(searchTerm: String) : Comparator<SearchResult> {

        private val searchTermLower = searchTerm.lowercase(Locale.ROOT)

        /**
         * Only the sign of the result matters when sorting; the extreme constants just force group
         * order. With term "berlin", "Berlin" sorts before "Berlin Mitte", which sorts before
         * "East Berlin", and a name without the term comes last.
         */
        private fun compareByTerm(isr0: SearchResult, isr1: SearchResult): Int {
            val termIsr0Lower = isr0.name.lowercase(Locale.ROOT)
            val termIsr1Lower = isr1.name.lowercase(Locale.ROOT)
            // compareTo is used here only as an equality test: 0 means the lowercased name equals
            // the term.
            val lev0 = searchTermLower.compareTo(termIsr0Lower)
            val lev1 = searchTermLower.compareTo(termIsr1Lower)

            if (lev0 == 0) return if (lev1 == 0) 0 else Integer.MIN_VALUE + 1
            if (lev1 == 0) return Int.MAX_VALUE

            if (termIsr0Lower.startsWith(searchTermLower)) {
                // Inside the prefix group, and likewise the contains group, ties are broken by
                // plain lowercase string order.
                return if (termIsr1Lower.startsWith(searchTermLower)) termIsr0Lower.compareTo(termIsr1Lower) else Integer.MIN_VALUE + 2
            }

            if (termIsr1Lower.startsWith(searchTermLower)) {
                return Int.MAX_VALUE - 1
            }

            if (termIsr0Lower.contains(searchTermLower)) {
                return if (termIsr1Lower.contains(searchTermLower)) termIsr0Lower.compareTo(termIsr1Lower) else Integer.MIN_VALUE + 3
            }

            if (termIsr1Lower.contains(searchTermLower)) {
                return Int.MAX_VALUE - 2
            }

            return termIsr0Lower.compareTo(termIsr1Lower)
        }

        override fun compare(p0: SearchResult, p1: SearchResult): Int {
            return this.compareByTerm(p0, p1)
        }
    }

    /**
     * Ascending by the distance field, so callers must set distances first, as sortResults does.
     */
    class DistanceComparator : Comparator<SearchResult> {

        private fun compareDistance(sr0: SearchResult, sr1: SearchResult): Int {
            return sr0.distance.compareTo(sr1.distance)
        }

        override fun compare(p0: SearchResult, p1: SearchResult): Int {
            return this.compareDistance(p0, p1)
        }
    }

    class CategoryDistanceComparator : Comparator<CategorizedSearchResults> {

        private fun compareCategories(sr0: CategorizedSearchResults, sr1: CategorizedSearchResults): Int {
            // The float difference is truncated toward zero: scores 3.7 and 3.2 compare as 0
            // (equal), and 10.0 against 2.5 gives 7, so the first sorts after.
            return (sr0.score - sr1.score).toInt()
        }

        override fun compare(p0: CategorizedSearchResults, p1: CategorizedSearchResults): Int {
            return this.compareCategories(p0, p1)
        }
    }

    /**
     * Owns the history database file with its single searches table, at version 1.
     */
    private class SearchDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "search.db", null, DB_VERSION) {

        companion object {
            private const val DB_VERSION = 1
            /**
             * _id is assigned by SQLite; time holds System.currentTimeMillis of the last search;
             * term holds the trimmed search text.
             */
            private const val create = "CREATE TABLE IF NOT EXISTS searches (_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                    "NOT NULL," +
                    "time INTEGER NOT NULL," +
                    "term TEXT NOT NULL);"
        }

        override fun onCreate(database: SQLiteDatabase?) {
            database!!.execSQL(create)
        }

        override fun onUpgrade(database: SQLiteDatabase?, fromVersion: Int, toVersion: Int) {
            // do nothing;
        }
    }

    /**
     * Data-class equals and hashCode cover all three fields, which drives the HashSet
     * deduplication in getSuggestions.
     */
    private data class SearchSuggestion(val term: String, val type: Int, val itemId: Long = -1L)

    /**
     * Binds term to text1 and sugType to text2 of each row. A flags value of 0 registers no
     * content observer, so the cursor is never requeried automatically.
     */
    class SuggestionAdapter(ctx: Context, c: Cursor) : SimpleCursorAdapter(ctx,
            ResourceIdTable.suggestionItemLayout,
            c,
            arrayOf("term", "sugType"),
            intArrayOf(android.R.id.text1, android.R.id.text2),
            0) {

        init {
            this.setViewBinder(SuggestionViewBinder())
        }

        class SuggestionViewBinder : SimpleCursorAdapter.ViewBinder {
            /**
             * Returning true marks the column as bound here, so the adapter skips its default text
             * binding. Any other column returns false and gets the default.
             */
            override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
                if (columnIndex == cursor.getColumnIndex("term")) {
                    (view as TextView).text = cursor.getString(columnIndex)
                    return true
                }
                if (columnIndex == cursor.getColumnIndex("sugType")) {
                    val typeNumber = cursor.getInt(columnIndex)

                    val ctx = view.getContext()
                    // Type 1 (city) and unknown numbers map to null, which hides text2.
                    val suggestionStr = when (typeNumber) {
                        0 -> ctx.getString(StringRes.historyLabel)
                        1 -> null
                        2 -> ctx.getString(StringRes.waypointLabel)
                        3 -> ctx.getString(StringRes.trackLabel)
                        4 -> ctx.getString(StringRes.routeLabel)
                        10 -> ctx.getString(ResourceIds2.suggestionType10)
                        11 -> ctx.getString(ResourceIds2.suggestionType11)
                        else -> null
                    }

                    if (suggestionStr != null && !suggestionStr.isBlank()) {
                        (view as TextView).text = suggestionStr
                        view.visibility = View.VISIBLE
                    } else {
                        // GONE rather than INVISIBLE, so the row takes no space for the missing
                        // label.
                        view.visibility = View.GONE
                    }

                    return true
                }

                return false
            }
        }
    }

    private class SuggestionComparator : Comparator<SearchSuggestion> {

        /**
         * Plain case-sensitive String order; equal terms of different types compare as 0 and keep
         * their set iteration order.
         */
        override fun compare(p0: SearchSuggestion, p1: SearchSuggestion): Int {
            return p0.term.compareTo(p1.term)
        }
    }

    /**
     * query and location are kept privately. getResults hands out the list itself, so changes made
     * by a caller show up here too.
     */
    abstract class SearchState(private val query: String, private val location: Location?, private val results: ArrayList<CategorizedSearchResults>) {
        fun getResults(): ArrayList<CategorizedSearchResults> {
            return results
        }
    }

    class SearchResponse(query: String, location: Location?, results: ArrayList<CategorizedSearchResults>) : SearchState(query, location, results) {

        /**
         * Flattens every category's hits, in category order, at construction; later changes to the
         * results lists are not reflected.
         */
        private val allResults: ArrayList<SearchResult> = ArrayList()
        private val resultCount: Int

        init {
            // Two categories of 3 and 4 hits give resultCount 7.
            var c = 0
            results.forEach { catRes ->
                allResults.addAll(catRes.results)
                c += catRes.results.size
            }
            resultCount = c
        }
    }
}
