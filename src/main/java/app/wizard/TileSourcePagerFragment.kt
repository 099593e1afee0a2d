/*
 * Runs a two-page wizard that shows an MBTiles file's metadata and then adds the file as a map
 * layer. The outer fragment stores the file from its "fPath" argument in a companion-object field.
 * The info page parses the metadata on the IO dispatcher, displays it and, when it proceeds,
 * publishes the metadata to the companion. The preview page reads both companion values to build
 * an unregistered tile source for a map preview, then adds the layer through DbLayerManager. Both
 * preview methods return early while either shared value is null, so the info page has to succeed
 * first.
 */
package app.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import mbtiles.MBTilesMetadata
import com.miberen.mapapp.R.string as ErrorStrings
import com.miberen.mapapp.R.string as AppResources
import app.util.AppLog
import app.util.UnitFormatter
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.TileLayerSpec
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Wizard for adding an MBTiles file as map layer: an info page and a map preview page.
 */
class TileSourcePagerFragment : AbstractWizardFragment<TileSourcePagerFragment.TileSourcePagerAdapter>() {

    /**
     * This wizard creates a new layer rather than editing one, so it reports no target layer.
     */
    override fun getTargetLayer(): DbLayerManager.LayerInfo? {
        return null
    }

    /**
     * Shared by the page fragments through the class rather than an instance, so values outlive a
     * single wizard run until they are overwritten.
     */
    companion object {
        /**
         * The private setter means only the outer fragment's onCreate assigns the file.
         */
        var sourceFile: File? = null
            private set
        /**
         * Assigned only by the info page's proceed, after the vector-tile check passes.
         */
        var sourceInfo: MBTilesMetadata? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the argument is absent, sourceFile keeps whatever value it already had, which may be
        // null.
        arguments?.getString("fPath")?.also {
            sourceFile = File(it)
        }
    }

    class TileSourceInfoFragment : AbstractWizardPageFragment() {

        private lateinit var tvFilePath: TextView
        private lateinit var tvFileSize: TextView
        private lateinit var tvMetaName: TextView
        private lateinit var tvMetaType: TextView
        private lateinit var tvMetaDesc: TextView
        private lateinit var tvMetaVersion: TextView
        private lateinit var tvMetaFormat: TextView
        private lateinit var tvMetaZoom: TextView
        private lateinit var tvTileSize: TextView
        private lateinit var tvMetaBounds: TextView
        private lateinit var tvMetaBBox: TextView
        private lateinit var errorContainer: View
        private lateinit var tvError: TextView
        private lateinit var coordStringProvider: LocationFormatter

        /**
         * This is a page-local copy, separate from the companion field; it stays null until
         * loading finishes, and also when parsing threw.
         */
        private var sourceInfo: MBTilesMetadata? = null

        /**
         * Once set, proceed closes the wizard instead of advancing to the preview.
         */
        private var errorShown: Boolean = false

        private fun showErrorMessage(msg: String) {
            tvError.text = msg
            errorContainer.visibility = View.VISIBLE
            errorShown = true
        }

        private fun showException(exception: Throwable) {
            // Falls back from the localized message to the raw message, then to the generic error
            // string.
            val msg = exception.localizedMessage ?: exception.message ?: getString(ErrorStrings.genericError)
            showErrorMessage(msg)
        }

        override fun proceed(cb: (ProcessResult) -> Unit) {
            // After any error has been shown, the page reports success with isFinished, so the
            // wizard ends rather than staying on a broken page.
            if (errorShown) {
                cb(ProcessResult(true, isFinished = true))
                return
            }
            val localSourceFile = sourceFile
            val localSourceInfo = sourceInfo
            if (localSourceFile == null || localSourceInfo == null) {
                showErrorMessage(getString(ErrorStrings.genericError))
                cb(ProcessResult(false))
                return
            } else {
                val format = localSourceInfo.format
                // The check is case-insensitive, so "PBF" also counts as vector tiles; a null
                // format counts as raster.
                val isVectorTiles = format?.equals("pbf", true) ?: false
                if (isVectorTiles) {
                    showErrorMessage("Currently VectorTiles are not supported")
                    cb(ProcessResult(false))
                    return
                } else {
                    // This is the only place where metadata reaches the preview page.
                    TileSourcePagerFragment.sourceInfo = localSourceInfo
                    cb(ProcessResult(true))
                }
            }
        }

        override fun onProceed() {
            val localSourceFile = sourceFile ?: return

            // Written inside the IO block and read later on Main; the two steps run one after the
            // other, so the read sees the write.
            var exception: Exception? = null

            lifecycleScope.launch {
                // Parsing runs off the main thread; any Exception is logged and turned into null
                // metadata.
                val metaData = withContext(Dispatchers.IO) {
                    try {
                        MBTilesMetadata(localSourceFile)
                    } catch (e: Exception) {
                        exception = e
                        AppLog.logErrorTagged(e)
                        null
                    }
                }

                sourceInfo = metaData

                // Views are updated on the main dispatcher, after the metadata result is known.
                withContext(Dispatchers.Main) {
                    val ctx = requireContext()
                    tvFilePath.text = localSourceFile.absolutePath
                    tvFileSize.text = UnitFormatter.formatBytesText(ctx, localSourceFile.length())
                    sourceInfo?.also { info ->
                        tvMetaName.text = info.name
                        tvMetaType.text = info.type
                        tvMetaDesc.text = info.description
                        tvMetaVersion.text = info.version
                        tvMetaFormat.text = info.format
                        // For example, minZoom 0 and maxZoom 14 display as "0 - 14", and a
                        // tileSize of 256 displays as "256 x 256".
                        tvMetaZoom.text = "${info.minZoom} - ${info.maxZoom}"
                        tvTileSize.text = "${info.tileSize} x ${info.tileSize}"
                        tvMetaBounds.text = info.bounds
                        // When the file declares no bounding box, the metadata's fallbackBox() is
                        // used instead.
                        val bbox = info.boundingBox ?: info.fallbackBox()
                        tvMetaBBox.text = coordStringProvider.formatBounds(bbox, ", ")
                    } ?: run {
                        // The error is shown only when parsing threw, using the exception captured
                        // from the IO block.
                        exception?.also {
                            showException(it)
                        }
                    }
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The formatter is created here, before onCreateView starts the coroutine that uses
            // it.
            coordStringProvider = CoordinateFormatFactory.getFormatter(requireContext())
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val rootView = inflater.inflate(ResourceIdTable.tileSourceInfoPage, container, false)
            with(rootView) {
                tvFilePath = findViewById(ResourceIds.tvFilePath)
                tvFileSize = findViewById(ResourceIds.tvFileSize)
                tvMetaName = findViewById(ResourceIds.tvMetaName)
                tvMetaType = findViewById(ResourceIds.tvMetaType)
                tvMetaDesc = findViewById(ResourceIds.tvMetaDesc)
                tvMetaVersion = findViewById(ResourceIds.tvMetaVersion)
                tvMetaFormat = findViewById(ResourceIds.tvMetaFormat)
                tvMetaZoom = findViewById(ResourceIds.tvMetaZoom)
                tvTileSize = findViewById(ResourceIds.tvTileSize)
                tvMetaBounds = findViewById(ResourceIds.tvMetaBounds)
                tvMetaBBox = findViewById(ResourceIds.tvMetaBBox)
                tvError= findViewById(ResourceIds.tvError)
                errorContainer = findViewById(ResourceIds.errorContainer)
            }

            // Loading starts only after every view is bound, because the coroutine writes into
            // these lateinit views.
            onProceed()

            return rootView
        }
    }

    class MapPreviewFragment : MapPreviewWizardPage() {
        override val buttonTextRes: Int = StringIds.addLayerButtonText

        /**
         * Reports finished even when addMbTilesLayer returns null; only the activity notification
         * depends on a non-null layer.
         */
        override fun proceed(cb: (ProcessResult) -> Unit) {
            val localSourceFile = sourceFile
            val localSourceInfo = sourceInfo

            if (localSourceFile == null || localSourceInfo == null) {
                cb(ProcessResult(false))
                return
            }

            val ctx = requireContext()
            val dbLayersManager = DbLayerManager.getInstance(ctx)

            // The layer label uses the metadata name, or the default label resource when the name
            // is null.
            val defLabel = localSourceInfo.name ?: ctx.getString(AppResources.defaultLabel)

            val newLayer =
                dbLayersManager.addMbTilesLayer(localSourceFile, defLabel, localSourceInfo)

            // The map activity is told about the layer only when the manager actually created one.
            if (newLayer != null) {
                TileMapActivity.setLayerAddedOrUpdatedInfo(
                    TileMapActivity.LayerAddedOrUpdatedInfo.create(ctx, newLayer)
                )
            }

            cb(ProcessResult(true, isFinished = true))
        }

        override fun onProceed() {
            val localSourceFile = sourceFile
            val localSourceInfo = sourceInfo
            if (localSourceFile == null || localSourceInfo == null) return

            val ctx = requireContext()
            // we need to create a TC to load it
            // will not register it in the db!
            val tc = MBTilesTCInfo()
            // The overlay name follows the same fallback as the layer label in proceed.
            val overlayName = localSourceInfo.name ?: ctx.getString(AppResources.defaultLabel)
            // Bounds use the same fallback rule as the info page, so the preview covers the area
            // the user saw listed.
            val bounds = localSourceInfo.boundingBox ?: localSourceInfo.fallbackBox()

            val layerCfg = TileLayerSpec.TileLayerSpecBuilder(
                localSourceFile.absolutePath,
                bounds,
                overlayName,
                null,
                localSourceInfo.minZoom,
                localSourceInfo.maxZoom,
                localSourceInfo.tileSize
            )
            val messageLog = MessageLog()
            tc.initialize(
                ctx,
                layerCfg,
                messageLog
            )
            // If initialize logged any error, the map is never configured and the preview stays
            // empty.
            if (!messageLog.hasErrors()) {
                val center = bounds.getCenter()
                // Centres the offline preview on the bounds, opens it at the file's minimum zoom
                // and blocks touch.
                val initConfig = TileMapPreviewFragment.MapInitConfig(tc, center.latitude, center.longitude, localSourceInfo.minZoom, offline = true, blockTouch = true, tapZoomEnabled = true)
                // Registers this page as the map's callback.
                initConfig.callback = this
                mapFragment.applyInitConfig(ctx, initConfig)
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val rootView = inflater.inflate(ResourceIdTable.mapPreviewPage, container, false)
            // The preview map is looked up in the child fragment manager by id; the cast throws if
            // the inflated layout does not provide that fragment.
            mapFragment = childFragmentManager.findFragmentById(ResourceIds.map_preview_fragment) as TileMapPreviewFragment
            mapFragment.setToggleVisible(false)

            return rootView
        }
    }

    override fun createWizardPageAdapter(fragment: Fragment): TileSourcePagerAdapter {
        return TileSourcePagerAdapter(fragment)
    }

    class TileSourcePagerAdapter(fragment: Fragment) : WizardPagerAdapter(fragment) {
        /**
         * The wizard always has exactly two pages: info, then preview.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // Position 1 creates the preview page, and every other position creates the info page;
            // each new page is registered under its position.
            return if(position == 1) {
                MapPreviewFragment()
            } else {
                TileSourceInfoFragment()
            }.also {
                registerPage(position, it)
            }
        }
    }
}
