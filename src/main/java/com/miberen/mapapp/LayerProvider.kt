package com.miberen.mapapp

import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.DataStore
import locks.LockObject
import plugin.Plugin
import request.RequestQueue
import app.util.AppLog

/**
 * The Java-shaped name the flavour classes extend: the flavour base with the pro version check and the in-app review.
 */
typealias MapAppConfig = ReviewLayerProvider

/**
 * The main interface to provide all map providers a common interface.
 */
abstract class LayerProvider {

    /** Data-field types this flavour adds to the on-map data fields (TrackingFieldsManager); none here. */
    open fun getOptionalFieldTypes(): IntArray? = null

    /**
     * Clears the cached request queue and projections so the next getCachedSource or getProvider
     * builds new ones.
     */
    open fun release() {
        if (cachedSource != null) {
            cachedSource!!.shutdown()
            cachedSource = null
        }
        if (provider != null) {
            provider = null
        }
        overlay?.release()
    }

    var name: String? = null
    open val layerClass: Class<*>? = null
    private val tileDirName: String? = null
    open val zoomLevels: Array<Int>? = null
    open val resolutions: Array<Int>? = null

    val tileCacheClassNames: List<String> = arrayListOf(AtlTileCacheInfo.OCMTCInfo::class.java.name,
            AtlTileCacheInfo.OutdoorsTCInfo::class.java.name, AtlTileCacheInfo.LandscapeTCInfo::class.java.name)

    private var overlay: BillingTypes? = null

    abstract fun createOverlay(app: Application): BillingTypes

    open fun createBackgroundTasks(app: Application): Array<ResourceChecker>? {
        return null
    }

    open fun createBackgroundTasksList(app: Application): Array<BackgroundTask>? = null

    open fun getLayerInfos(ctx: Context): List<*>? {
        return null
    }

    open fun createSettings(): Settings? {
        return null
    }

    /**
     * return the map layers of this provider.
     */
    abstract fun getLayerClasses(): Array<out Class<*>>

    /**
     * return the overlay layers of this provider, if any.
     */
    abstract fun getOverlayClasses(): Array<out Class<*>>?

    abstract fun getLayerClassByName(key: String): Class<*>?

    @Throws(InstantiationException::class, IllegalAccessException::class)
    fun createLayer(tcClass: Class<*>): TiledMapLayer {
        // Needs a public no-argument constructor; a class that is not a TiledMapLayer fails with
        // ClassCastException.
        return tcClass.newInstance() as TiledMapLayer
    }


    open fun getTileDirName(): String? {
        return tileDirName
    }

    abstract fun getLayerNames(): List<*>?

    abstract fun getBaseUri(): Uri?

    /**
     * Show the map info dialog instead of opening the base URI? Preferred when there is no URI to open.
     */
    open fun prefersInfoDialog(act: Activity): Boolean {
        // True only when there is no base URI to open.
        return getBaseUri() == null
    }

    /** The search providers the flavour adds to the app's own (SearchManager). */
    open fun getRegistry(ctx: Context): app.query.SearchProviderRegistry = app.query.SearchProviderRegistry()

    open fun getExtraMenuItems(ctx: Context): List<*>? {
        return null
    }

    /** The flavour's own extra action of the route list (RouteListFragment); the Mexico flavour has none. */
    open fun startExtraAction() {}

    open val startClass: Class<*> = MapAppStartActivity2::class.java

    /** The app's name (RecoveryStartActivity's title). */
    open fun getAppNameResId(): Int = R.string.app_name

    abstract fun getMapActivityClass(): Class<*>?

    /** The screen that shows a stored measurement (`com.miberen.view.what` = `measurement`): the map. */
    open fun getMeasureActivityClass(): Class<*>? = getMapActivityClass()

    open fun getRouteListClass(ctx: Context): Class<*>? {
        return RouteListActivity::class.java
    }

    open fun getTrackListClass(ctx: Context): Class<*> {
        return TrackListActivity::class.java
    }

    open fun getWaypointListClass(ctx: Context): Class<*> {
        return WaypointListActivity::class.java
    }

    open fun getAdditionalLayers(ctx: Context): List<*>? {
        return null
    }

    /** Class names of the layers the flavour marks as editable; none by default. */
    open fun getEnabledLayers(): List<String> = emptyList()

    open fun getLayerManager(ctx: Context): ILayerManager? {
        return DbLayerManager.getInstance(ctx)
    }

    open val isAvailable: Boolean = true

    open fun isEnabled(ctx: Context): Boolean {
        return false
    }

    open val activityHelper: ActivityHelper?
        get() = null

    /**
     * Writes one row per base layer (overlay 0), one per overlay (overlay 1), then a meta row with
     * version and time, all in one transaction. Any failure is logged and nothing is committed.
     */
    fun createLayers(ctx: Context, dBase: SQLiteDatabase) {
        try {
            val baseLayers = getLayerClasses()
            // Reused for every base layer; putLayerValues removes desc when it is blank, so one
            // layer's description is not carried over to the next.
            val values = ContentValues()
            dBase.beginTransaction()
            for (ilc in baseLayers) {
                val l = createLayer(ilc)
                putLayerValues(ctx, l, values)
                values.put("overlay", 0)
                dBase.insert("layers", "_id", values)
            }
            val overlays = getOverlayClasses()
            if (overlays != null) {
                val ovl = ContentValues()
                for (ilc in overlays) {
                    val l = createLayer(ilc)
                    putLayerValues(ctx, l, ovl)
                    ovl.put("overlay", 1)
                    dBase.insert("layers", "_id", ovl)
                }
            }
            // store version information
            val meta = ContentValues()
            meta.put("version", getVersion())
            meta.put("time", System.currentTimeMillis())
            dBase.insert("layers_meta", "_id", meta)
            dBase.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logError(e)
        } finally {
            dBase.endTransaction()
        }
    }

    private fun putLayerValues(context: Context, layer: TiledMapLayer, values: ContentValues) {
        val ctx = context.applicationContext
        values.put("label", layer.getLabel(ctx))
        val desc = layer.getDescription(ctx)
        // A null or blank description is stored as a missing column rather than an empty string.
        if (desc != null && !desc.isBlank()) {
            values.put("desc", desc)
        } else {
            values.remove("desc")
        }
        values.put("class", layer.javaClass.name)
        values.put("user_defined", 0)
        values.put("cache_intern", if (layer.isNotReady) 1 else 0)
        values.put("bulkdownload", if (layer.tileRetrievalEnabled) 1 else 0)
        values.put("min_zoom", layer.minZoomLevel)
        values.put("max_zoom", layer.maxZoomLevel)
        values.put("crs", layer.getSrid())
        values.put("uuid", layer.layerName)
        if (layer.isTiledOverlay) {
            values.put("opacity", layer.opacity)
        }
    }


    /**
     * Rebuilds only when the stored layers predate this version and the new database version
     * reaches it: old_version < v <= new_version. With v = 5, an upgrade from 4 to 5 rebuilds, but
     * one from 5 to 6 does nothing.
     */
    fun upgradeLayers(ctx: Context, db: SQLiteDatabase, old_version: Int, new_version: Int) {
        val v = getVersion()
        if (old_version < v) {
            if (new_version >= v) {
                try {
                    // Read before the delete, because the rebuilt rows start without hidden flags.
                    val classNamesHidden = readHiddenLayerClasses(db)
                    db.beginTransaction()
                    // Drops every built-in layer; rows with user_defined = 1 are kept.
                    db.delete("layers", "user_defined !=?", arrayOf("1"))
                    // Runs as a nested transaction. If createLayers fails, its unsuccessful end
                    // rolls back the whole upgrade, including the delete.
                    createLayers(ctx, db)

                    // recover custom settings
                    if (classNamesHidden.isNotEmpty()) {
                        // A failure here is only logged; the rebuilt layers are still committed,
                        // just without their hidden flags.
                        try {
                            val cv = ContentValues()
                            cv.put("hidden", 1)
                            for (cn in classNamesHidden) {
                                db.update("layers", cv, "class=?", arrayOf(cn))
                            }
                        } catch (e: Exception) {
                            AppLog.logError(e)
                        }

                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    private fun readHiddenLayerClasses(db: SQLiteDatabase): ArrayList<String> {
        val classNameSet = ArrayList<String>()

        // Only built-in layers the user has hidden.
        db.query("layers", arrayOf("_id", "class", "hidden", "user_defined"), "user_defined !=? AND hidden ==?", arrayOf("1", "1"), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                classNameSet.add(c.getString(c.getColumnIndexOrThrow("class")))
            }
        }

        return classNameSet
    }

    /**
     * internal helper to create a request queue.
     */
    protected open fun createSource(ctx: Context): RequestQueue {
        return RequestQueue.createDefaultRequestQueue()
    }

    /**
     * default implementation: create and return a single source, which is reused for multiple calls.
     *
     * @return the data source, from which the providers data will be retrieved.
     */
    fun getCachedSource(ctx: Context): RequestQueue {
        // Returns the same queue until release() clears it; createSource is called only when none
        // is cached.
        if (cachedSource != null) {
            return cachedSource!!
        }
        synchronized(this) {
            val rq = createSource(ctx)
            cachedSource = rq
            return rq
        }
    }

    abstract fun createUpdater(ctx: Context): BaseAdProvider?

    private var cachedSource: RequestQueue? = null

    /**
     * Return a unique number, which is related uniquely to the layers.
     */
    abstract fun getVersion(): Int

    /**
     * Defaults to 2 unless a flavour overrides it.
     */
    open val dbVersion: Int = 2

    /** Called by the status/retry screen as it opens; the flavours add nothing to it. */
    open fun initLcfActivity(activity: LCFActivity) {
    }

    open fun requestReview(activity: Activity, callback: (Boolean) -> Unit) {
        // The default shows nothing and reports false.
        callback(false)
    }

    open fun getPlugin(): Plugin? {
        return null
    }

    open fun createDataStore(): DataStore? {
        return null
    }

    open fun onConsentChecked(act: Activity, consentCheckResult: BaseAdProvider.ConsentResult) {

    }

    open fun createActivityHelper(activity: Activity): BaseModel? {
        return null
    }


    private var provider: EpsgProjections? = null

    fun getProvider(ctx: Context): EpsgProjections {
        // Returns the same instance until release() clears it.
        if (provider != null) return provider!!
        synchronized(this) {
            val prv = createProvider(ctx)
            provider = prv
            return prv
        }
    }

    protected open fun createProvider(ctx: Context): EpsgProjections {
        return EpsgProjections.getInstance()
    }

    /**
     * One lock per provider instance.
     */
    open val lockObject: LockObject = LockObject()

    abstract class Settings

    abstract class ActivityHelper

    companion object
}
