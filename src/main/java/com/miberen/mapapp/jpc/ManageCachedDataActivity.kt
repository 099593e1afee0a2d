/*
 * Draws the cache overview entirely from CacheSizeViewModel state: a title, the status text while
 * it is set, and for each layer its label plus a line with the file count and formatted size. The
 * values are read during composition, so the screen updates as the view model fills them.
 */
package com.miberen.mapapp.jpc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.MapAppThemeDayNight
import app.util.UnitFormatter
import com.miberen.mapapp.R

/**
 * The cached data per layer ([CacheSizeViewModel]): each layer with its cached files and their size on the disk,
 * largest first, while the layers' caches are scanned.
 */
class ManageCachedDataActivity : ComponentActivity() {

    val viewModel: CacheSizeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MapAppThemeDayNight(this) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(getString(R.string.manage_cached_data))
                    viewModel.statusText.value?.let { Text(it) }
                    viewModel.layers.forEach { layer ->
                        Text(layer.layerInfo.label, modifier = Modifier.padding(top = 8.dp))
                        // fileCount is narrowed to Int; the same number picks the plural form and
                        // fills its placeholder, so a count of 1 takes the singular form. The size
                        // shown is adjustedSize, formatted as bytes.
                        Text(resources.getQuantityString(R.plurals.cached_files, layer.fileCount.toInt(), layer.fileCount.toInt()) +
                            ", " + UnitFormatter.formatBytesText(this@ManageCachedDataActivity, layer.adjustedSize))
                    }
                }
            }
        }
    }
}
