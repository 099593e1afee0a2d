/*
 * Reads a shape file into a FeatureCollection on an IO thread, publishes it and counts taken from
 * it through LiveData, and later stores it under a name. save succeeds only after load has put a
 * collection in shape and a name in message, which load fills with the file's display name. Load
 * and missing-shape errors go to fileName and a blank name error goes to info. The getters map
 * holders as follows: getInfo returns fileName, getFileName returns message and getMessage returns
 * info.
 */
package app.wizard

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.miberen.mapapp.R.string as ResourceIds
import app.util.AppLog
import app.util.ErrorFormatter
import app.util.FileUtils2
import app.geo.features.FeatureCollection
import R.UriLoader as ShapeReader
import com.miberen.mapapp.R.string as AppResourceIds
import com.miberen.mapapp.manager.ShapeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShapeImportViewModel : ViewModel() {
    private val shape = MutableLiveData<FeatureCollection?>()
    private val pageCount = MutableLiveData<Int>()
    private val featureCount = MutableLiveData<Int>()
    private val labelCount = MutableLiveData<Int>()
    private val fileName = MutableLiveData<String>()
    private val message = MutableLiveData<String>()
    private val info = MutableLiveData<String>()
    private var selected = false
    private var detailed = false
    private var reversed = false

    fun load(ctx: Context, shapeReader: ShapeReader, shapeFile: Uri) {
        // The coroutine runs on the main dispatcher, so the .value writes below happen on the main
        // thread, and only the parse switches to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // parse the shape file off the main thread
                val fc = withContext(Dispatchers.IO) {
                    shapeReader.load(ctx, shapeFile, null, null)
                }
                // A null or empty result posts "<display name> contains no data!" to fileName and
                // leaves shape and the counts as they were.
                if (fc != null && !fc.isEmpty) {
                    shape.value = fc

                    pageCount.value = fc.nodes.size
                    // For example, 3 paths and 2 other objects give a feature count of 5.
                    featureCount.value = fc.paths.size + fc.otherObjects.size
                    labelCount.value = fc.polygons.size + fc.multiPolygons.size
                    message.value = FileUtils2.getDisplayName(ctx, shapeFile)
                } else {
                    fileName.value = "${FileUtils2.getDisplayName(ctx, shapeFile)} contains no data!"
                }
            } catch (e: Exception) {
                // Any exception from reading or naming is logged and its formatted text is posted
                // to fileName.
                AppLog.e(e)
                fileName.value = ErrorFormatter.format(e, ctx)
            }
        }
    }

    fun setSelected(value: Boolean) {
        selected = value
    }

    fun setDetailed(value: Boolean) {
        detailed = value
    }

    fun setReversed(value: Boolean) {
        reversed = value
    }

    fun save(ctx: Context): Boolean {
        // The name is checked first, so with no name save returns false before shape is looked at.
        if (message.value.isNullOrBlank()) {
            info.value = ctx.getString(AppResourceIds.errorEmptyName)
            return false
        }

        shape.value ?: run {
            fileName.value = ctx.getString(ResourceIds.errorNoShape)
            return false
        }

        val ss = ShapeStore.getInstance(ctx)
        // Both values were checked just above, so the assertions hold here, and true follows once
        // the insert returns.
        ss.insertFeatureCollection(shape.value!!, message.value!!)

        return true
    }

    fun getInfo(): MutableLiveData<String> {
        return fileName
    }

    fun getShape(): MutableLiveData<FeatureCollection?> {
        return shape
    }

    fun getFileName(): MutableLiveData<String> {
        return message
    }

    fun getMessage(): MutableLiveData<String> {
        return info
    }

    fun getFeatureCount(): MutableLiveData<Int> {
        return featureCount
    }

    fun getPageCount(): MutableLiveData<Int> {
        return pageCount
    }

    fun getLabelCount(): MutableLiveData<Int> {
        return labelCount
    }
}
