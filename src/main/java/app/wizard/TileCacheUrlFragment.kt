/*
 * Wizard page where the user enters a tile server base URL, the app fetches one preview tile off
 * the main thread, and, if the tile decodes as an image, shows a map preview and a zoom range
 * slider. Its state lives in the activity-scoped TileLayerViewModel: busy and configured decide
 * the button text, the progress indicator and whether proceed runs the check again. Control runs
 * from proceed or a picked suggestion into loadPreview, which branches on the result, shows a
 * dialog or the map, and then reports back through an optional callback. The views bound in
 * onCreateView must exist before loadPreview, onCacheSelected or the slider callbacks run.
 */
package app.wizard

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.binding.SeekbarPanelBinding
import app.dialogs.ConfirmDialog
import app.util.AppLog
import app.util.DialogHelper
import app.util.TextUtilsCompat
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileCacheUrlFragment : MapPreviewWizardPage(), SegmentsSeekbar.SeekbarChangeListener {

    /**
     * Scoped to the activity, so other wizard pages in the same activity share this view model and
     * its busy and configured flags.
     */
    private val viewModel: TileLayerViewModel by activityViewModels()

    private lateinit var etBaseUrl: EditText
    private lateinit var zoomContainerView: View
    private lateinit var sbZoomLlevelTouchIndicator: SegmentsSeekbarTouchIndicatorView
    private lateinit var sbZoomLevel: SegmentsSeekbar
    private lateinit var mapViewRoot: View

    private var userInputEnabled: Boolean = false

    /**
     * Shows check_url until a preview check has succeeded and no check is running, then switches
     * to next.
     */
    override val buttonTextRes: Int
        get() = when {
            viewModel.busy || !viewModel.configured -> ResourceIds2.check_url
            else -> AppResources2.StringRes.next
        }

    /**
     * The progress indicator stays visible until the view model is configured.
     */
    override val isShowProgress: Boolean
        get() = !viewModel.configured

    override fun isUserInputEnabled(): Boolean = userInputEnabled

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val binding = SeekbarPanelBinding.inflate(inflater, container, false)
        val rootView = binding.root

        binding.setModel(viewModel)

        etBaseUrl = rootView.findViewById(ResourceIds.et_base_url)
        // The IME Go action runs the parent wizard's proceed; the parent must be an
        // AbstractWizardFragment or the cast throws.
        etBaseUrl.setOnEditorActionListener { view, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_GO) {
                (parentFragment as AbstractWizardFragment<*>).proceed()
                return@setOnEditorActionListener true
            }
            false
        }
        zoomContainerView = rootView.findViewById(ResourceIds.zoom_container)
        sbZoomLlevelTouchIndicator =
            rootView.findViewById(ResourceIds.sb_zoom_level_touch_indicator)
        sbZoomLevel = rootView.findViewById(ResourceIds.sb_zoom_level)
        sbZoomLevel.indicatorView = sbZoomLlevelTouchIndicator
        // Registers this page so onLowChanged and onHighChanged receive the slider's range
        // changes.
        sbZoomLevel.seekbarChangeListener = this
        mapViewRoot = rootView.findViewById(ResourceIds.map_view_root)

        // mapFragment is not declared in this class and is assigned here from the child fragment
        // in the layout; the cast fails if that id holds another fragment type.
        mapFragment = childFragmentManager.findFragmentById(ResourceIds.map_preview_fragment) as TileMapPreviewFragment
        mapFragment.setToggleVisible(false)

        return rootView
    }

    /**
     * Checks the current URL by fetching one preview tile, then on the main thread shows an error
     * dialog or sets up the map and slider, and finally passes viewModel.configured to the
     * callback.
     */
    private fun loadPreview(callback: ((success: Boolean) -> Unit)? = null) {

        val ctx = requireContext()
        // Only the first element of the pair is used; it drives both the preview URL and the map
        // layer.
        val c = viewModel.createPreviewTile(ctx).first

        viewLifecycleOwner.lifecycleScope.launch {

            // Requests a preview tile and checks whether it decodes as an image
            val result = withContext(Dispatchers.IO) {
                var url: String? = null
                var httpConn: HttpURLConnection? = null
                try {
                    // A null URL becomes an error result without opening any connection.
                    url = viewModel.buildPreviewUrl(requireContext(), c)

                    if (url == null) {
                        return@withContext UrlCheckResult("URL is null!!!")
                    }

                    httpConn = URL(url).openConnection() as HttpURLConnection
                    // Reading the response message sends the request.
                    // HttpURLConnection.getInputStream throws for status 400 and above, so such
                    // responses usually end in the catch block rather than the status branch
                    // below.
                    val responseMessage = httpConn.responseMessage
                    val bm = BitmapFactory.decodeStream(httpConn.inputStream)
                    val imageDecoded = bm != null
                    // Only whether the stream decodes matters, so the bitmap is released at once.
                    bm?.recycle()
                    val responseCode = httpConn.responseCode

                    UrlCheckResult(url, responseMessage!!, responseCode, imageDecoded)
                } catch (e: Exception) {
                    // If the URL was never built, checkedUrl holds the exception message instead,
                    // and the dialog shows that text.
                    UrlCheckResult(url ?: e.localizedMessage!!, e)
                } finally {
                    // Runs on success, on the early null return and after exceptions.
                    httpConn?.disconnect()
                }
            }

            viewModel.busy = true

            // The error dialog shows the exception message, if any, and then the checked URL.
            if (result.error != null) {
                val cd = ConfirmDialog()
                val b = Bundle()
                b.putString("title", getString(AppResources2.StringRes.error))
                val sb = StringBuilder()
                result.error?.localizedMessage?.let { msg ->
                    sb.append(msg).append("\n")
                }
                sb.append(result.checkedUrl)
                b.putString("msg", sb.toString())
                // Only HTTP URLs get the open_url button; for any other URL the positive button is
                // hidden.
                if (viewModel.isHttpUrl(result.checkedUrl)) {
                    b.putString("bt.pos.txt", getString(ResourceIds2.open_url))
                    b.putInt("action", 123)
                    val intent = Intent()
                    intent.putExtra("url", result.checkedUrl)
                    b.putParcelable("returnData", intent)
                } else {
                    b.putBoolean("bt.pos.visible", false)
                }
                cd.arguments = b
                DialogHelper.showChildDialog(this@TileCacheUrlFragment, cd)
                viewModel.busy = false

            } else {
                try {
                    // A code of -1 or any code of 400 or above except 403 shows the status dialog;
                    // for example 404 does, while 403 and 200 fall through to the isSuccess check.
                    if (result.responseCode == -1 || (result.responseCode >= 400 && result.responseCode != HttpURLConnection.HTTP_FORBIDDEN)) {
                        val cd = ConfirmDialog()
                        val b = Bundle()
                        b.putString("title", getString(AppResources2.StringRes.error))
                        val sb = StringBuilder()
                        sb.append("Status code: ").append(result.responseCode.toString())
                        if (result.responseMsg != null) {
                            sb.append("\n").append(result.responseMsg)
                        }

                        b.putString("msg", sb.toString())
                        if (viewModel.isHttpUrl(result.checkedUrl)) {
                            b.putString("bt.pos.txt", getString(ResourceIds2.open_url))
                            b.putInt("action", 123)
                            val intent = Intent()
                            intent.putExtra("url", result.checkedUrl)
                            b.putParcelable("returnData", intent)
                        } else {
                            b.putBoolean("bt.pos.visible", false)
                        }
                        cd.arguments = b
                        DialogHelper.showChildDialog(this@TileCacheUrlFragment, cd)

                    } else if (result.isSuccess) {
                        val context = this@TileCacheUrlFragment.context
                        if (context != null) {
                            // A layer whose minZoomLevel is 0 is shown starting at zoom 1.
                            val minZoom = c.minZoomLevel.coerceAtLeast(1)
                            when {
                                // The first successful check initializes the map centered at 0,0;
                                // later checks reset the existing map view and replace its tile
                                // layer.
                                !mapFragment.mapViewReady -> {
                                    mapViewRoot.visibility = View.VISIBLE
                                    mapFragment.applyInitConfig(context, TileMapPreviewFragment.MapInitConfig(c, 0.0, 0.0, minZoom, false, true, true))
                                }
                                else -> {
                                    mapFragment.mapView.apply {
                                        reset()
                                        setTiledMapLayer(c)
                                        isZoomLevelValid(minZoom)
                                        refresh()
                                    }
                                }
                            }

                            // The slider's bounds and selection both start as the layer's full
                            // zoom range.
                            sbZoomLevel.apply {
                                minValue = c.minZoomLevel
                                valueLow = c.minZoomLevel
                                maxValue = c.maxZoomLevel
                                valueHigh = c.maxZoomLevel
                                invalidate()
                            }
                            zoomContainerView.visibility = View.VISIBLE

                            // Once configured, buttonTextRes returns next and proceed skips the
                            // check on later calls.
                            viewModel.configured = true
                            viewModel.busy = false
                            (parentFragment as AbstractWizardFragment<*>).updateFooter(this@TileCacheUrlFragment)
                        }
                    } else {
                        // The server answered without an error code, but the body did not decode
                        // as an image.
                        val cd = ConfirmDialog()
                        val b = Bundle()
                        b.putString("title", getString(ResourceIds2.response_no_image))

                        val urlMsg = StringBuilder(getString(ResourceIds2.response_no_image)).append("\n").append(result.checkedUrl).toString()
                        b.putString("msg", urlMsg)
                        b.putString("bt.pos.txt", getString(ResourceIds2.open_url))
                        b.putInt("action", 123)
                        val intent = Intent()
                        intent.putExtra("url", result.checkedUrl)
                        b.putParcelable("returnData", intent)
                        cd.arguments = b
                        DialogHelper.showChildDialog(this@TileCacheUrlFragment, cd)
                    }
                } catch (e: Exception) {
                    // Exceptions while showing the result are only logged; the callback below
                    // still runs.
                    AppLog.logException(e)
                }
            }

            // Reports false after a failed check unless an earlier check had already set
            // configured.
            callback?.invoke(viewModel.configured)
        }
    }

    /**
     * With no URL entered or a check already passed, derives the name and answers at once with
     * hasUrl; otherwise it runs the preview check and answers when that finishes.
     */
    override fun proceed(cb: (ProcessResult) -> Unit) {
        val hasUrl = hasBaseUrl
        if (!hasUrl || viewModel.configured) {
            viewModel.deriveNameFromUrl()
            cb(ProcessResult(hasUrl))
        } else {
            loadPreview { isSuccess -> notifyCanProceed(cb, this, isSuccess) }
        }
    }

    private fun notifyCanProceed(cb: (ProcessResult) -> Unit, page: TileCacheUrlFragment, isSuccess: Boolean) {
        // Allows proceeding only when the check succeeded and busy has been cleared.
        cb(ProcessResult(isSuccess && !page.viewModel.busy, false))
    }

    /**
     * True when the field's text is not equal to the default base URL string, compared by
     * TextUtilsCompat.equals with its flag set to true.
     */
    private val hasBaseUrl: Boolean
        get() = !TextUtilsCompat.equals(etBaseUrl, getString(ResourceIds2.default_base_url), true)

    override fun onTouchReleased() {
    }

    override fun onLowChanged(valueLow: Int) {
        // Slider moves are ignored until a check has succeeded, so setting up the slider
        // beforehand writes nothing into the view model.
        if (!viewModel.configured) return
        viewModel.minZoom = valueLow
        mapFragment.mapView.isZoomLevelValid(valueLow)
    }

    override fun onHighChanged(valueHigh: Int) {
        if (!viewModel.configured) return
        viewModel.maxZoom = valueHigh
        mapFragment.mapView.isZoomLevelValid(valueHigh)
    }

    /**
     * Returns without effect when there are no suggestions; index must lie inside the list. The
     * suggestion's zoom range is shown on the slider before its preview is loaded, with no
     * callback.
     */
    fun onCacheSelected(index: Int) {
        val suggestions = viewModel.suggestions ?: return
        val cache = suggestions[index]
        viewModel.applySuggestion(cache)

        sbZoomLevel.apply {
            minValue = cache.minZoom
            valueLow = cache.minZoom
            maxValue = cache.maxZoom
            valueHigh = cache.maxZoom
            postInvalidate()
        }
        sbZoomLlevelTouchIndicator.hintText = null
        zoomContainerView.visibility = View.VISIBLE
        loadPreview()
    }
}
