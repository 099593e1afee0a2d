/*
 * Copies the content behind a Uri into a named file inside an output directory while a dialog
 * shows progress. onCreate restores the Uri and directory from the arguments, and onCreateView
 * binds the views, checks free space, resolves the target file and starts the copy. The copy runs
 * in a coroutine on the IO dispatcher and switches to the main thread for throttled progress
 * updates. When it finishes, it compares sizes to show a check mark, then after one second
 * notifies the host activity and dismisses the dialog. onDestroyView cancels the running job.
 */
package app.dialogs

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.R
import androidx.fragment.app.DialogFragment
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.FileUtils2
import app.util.UnitFormatter
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.R.string as StringIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * Copies a file given by a content Uri into an output directory and shows the progress.
 */
class CopyFileDialogFragment : DialogFragment() {

    /**
     * A host activity implementing this is called on the main thread about one second after a copy
     * completes without an IOException.
     */
    interface ActivityCallback {
        fun onCopyFinished()
    }

    companion object {

        /**
         * The Uri and the absolute directory path go into the arguments Bundle so that onCreate
         * can read them back when the fragment is created again.
         */
        fun newInstance(uri: Uri, outDir: File): CopyFileDialogFragment {
            val frag = CopyFileDialogFragment()
            val args = Bundle()
            args.putParcelable("inUri", uri)
            args.putString("outDir", outDir.absolutePath)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Both stay null if the arguments lack them, and then onCreateView starts no copy.
     */
    private var inUri: Uri? = null
    private var outDir: File? = null
    private lateinit var tvInput: TextView
    private lateinit var tvOutput: TextView
    private lateinit var tvFileSize: TextView
    private lateinit var containerFreeSpace: View
    private lateinit var tvFreeSpace: TextView
    private lateinit var checkView: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var cacheRoot: File

    /**
     * Set only when free space was under 1 GiB at view creation, and it gates every refresh in
     * updateFreeSpace.
     */
    private var lowSpace = false

    private var copyJob: Job? = null

    /**
     * Formats a fraction as a locale-dependent percentage, for example 0.25 becomes 25%.
     */
    private val percentFormat = NumberFormat.getPercentInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)

        arguments?.let {
            inUri = it.getParcelable("inUri")
            val str = it.getString("outDir")
            outDir = str?.let { s -> File(s) }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.dialogCopyFile, container, false)

        tvInput = view.findViewById(ResourceIds2.tvInput)
        tvOutput = view.findViewById(ResourceIds2.tvOutput)
        tvFileSize = view.findViewById(ResourceIds2.tvFileSize)
        containerFreeSpace = view.findViewById(ResourceIds2.containerFreeSpace)
        tvFreeSpace = view.findViewById(ResourceIds2.tvFreeSpace)
        checkView = view.findViewById(ResourceIds2.checkView)

        progressBar = view.findViewById(ResourceIds2.progressBar)
        tvProgress = view.findViewById(ResourceIds2.tvProgress)

        val ctx = requireContext()

        cacheRoot = AppHelper.getBaseCacheDir(ctx)
        try {
            // free space is only shown while it is below 1 GiB
            val freeSpace = FileUtils2.getAvailableSpace(cacheRoot)
            // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an Int before the
            // comparison with the Long free space.
            if (freeSpace < (1024 * 1024 * 1024)) {
                lowSpace = true
            } else {
                containerFreeSpace.visibility = View.GONE
            }
        } catch (e: IllegalArgumentException) {
            // On failure the free-space row stays visible and shows the error text instead of a
            // size.
            tvFreeSpace.text = ErrorFormatter.formatError(e, ctx)
            AppLog.logErrorTagged(e)
        }

        // The copy starts only when the Uri, its file info, the output directory and an accepted
        // output file are all present; otherwise the dialog stays idle.
        inUri?.let { inFile ->
            FileUtils2.getFileInfo(ctx, inFile)?.let { nfo ->
                tvInput.text = nfo.name
                tvFileSize.text = UnitFormatter.formatBytesText(ctx, nfo.size)

                outDir?.let { nfoOutDf ->
                    resolveOutFile(nfoOutDf, nfo.name)?.let { outFile ->
                        tvOutput.text = outFile.absolutePath
                        startCopy(ctx, inFile, outFile, nfo.size)
                    }
                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        // Cancelling here keeps later progress work from touching views after they are gone.
        copyJob?.cancel()
        copyJob = null
        super.onDestroyView()
    }

    /**
     * Returns the canonical file only if it lies inside the canonical directory, else null. For
     * example, dir /data/out with name ../x resolves to /data/x, which lacks the prefix /data/out/
     * and is rejected.
     */
    private fun resolveOutFile(dir: File, name: String): File? {
        return try {
            val base = dir.canonicalFile
            val file = File(base, name).canonicalFile
            // The trailing separator stops a sibling such as /data/outer/x from matching
            // /data/out; a root path already ends with one.
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (file.path.startsWith(prefix)) file else null
        } catch (e: IOException) {
            AppLog.logErrorTagged(e)
            null
        }
    }

    private fun startCopy(ctx: Context, inFile: Uri, outFile: File, inFileSize: Long) {
        // One buffer is reused for every read of this copy.
        val buffer = ByteArray(8192)
        var lastUpdate = -1L

        val scope = CoroutineScope(Dispatchers.IO)
        copyJob = scope.launch {
            try {
            FileOutputStream(outFile).use { fos ->
                BufferedInputStream(ctx.contentResolver.openInputStream(inFile), 8192).use { bis ->
                    var len: Int
                    var readTotal = 0L

                    // read returns -1 at end of stream, and len bytes from the buffer are written
                    // before the running total grows.
                    while (bis.read(buffer).also { len = it } != -1) {
                        AppLog.logDebug("len: $len")
                        fos.write(buffer, 0, len)
                        readTotal += len

                        // The throttle check runs on the main thread, so lastUpdate is read and
                        // written there, allowing at most one UI update per 250 ms.
                        withContext(Dispatchers.Main) {
                            // throttle UI updates to one every 250 ms
                            val now = System.currentTimeMillis()
                            if (now - lastUpdate > 250) {
                                updateProgressUi(ctx, readTotal, inFileSize)
                                lastUpdate = now
                            }
                        }
                    }

                    // This final update always runs, so the bar shows the final total even if the
                    // last chunk fell inside the 250 ms window.
                    withContext(Dispatchers.Main) {
                        updateProgressUi(ctx, readTotal, inFileSize)
                        Toast.makeText(ctx, StringIds.fileCopied, Toast.LENGTH_SHORT).show()
                    }

                    val outFileNfo = FileUtils2.getFileInfo(ctx, inFile)

                    // The check mark appears only when the reported size equals the written file
                    // length.
                    if (null != outFileNfo && outFile.exists() && outFileNfo.size == outFile.length()) {
                        withContext(Dispatchers.Main) {
                            checkView.visibility = View.VISIBLE
                        }
                    }

                    // Waits one second so the finished state stays visible, then notifies the
                    // activity and dismisses the dialog.
                    GlobalScope.launch {
                        delay(1000)
                        val activity = activity
                        if (null != activity && activity is ActivityCallback) {
                            withContext(Dispatchers.Main) {
                                activity.onCopyFinished()
                            }
                        }
                        dialog?.dismiss()
                    }
                }
            }
            } catch (e: IOException) {
                // A failed copy deletes the partial output and shows the error in the progress
                // line.
                AppLog.logErrorTagged(e)
                outFile.delete()
                withContext(Dispatchers.Main) {
                    tvProgress.text = ErrorFormatter.formatError(e, ctx)
                }
            }
        }
    }

    /**
     * Re-queries free space on each progress update, so the shown value drops as the copy writes
     * data.
     */
    private fun updateFreeSpace(ctx: Context) {
        if (lowSpace) {
            try {
                tvFreeSpace.text = UnitFormatter.formatBytes(FileUtils2.getAvailableSpace(cacheRoot)).formatWithValue(ctx)
            } catch (e: Exception) {
                tvFreeSpace.text = ErrorFormatter.formatError(e, ctx)
                AppLog.logErrorTagged(e)
            }
        }
    }

    private fun updateProgressUi(ctx: Context, readTotal: Long, inFileSize: Long) {
        // A size of zero or less counts as complete. Example: 512 of 2048 bytes gives 0.25, bar
        // value 25 and text 25%.
        val progress = if (inFileSize > 0) readTotal.toDouble() / inFileSize.toDouble() else 1.0

        progressBar.progress = (progress * 100).roundToInt()
        tvProgress.text = percentFormat.format(progress)
        updateFreeSpace(ctx)
    }
}
