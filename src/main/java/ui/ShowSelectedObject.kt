package ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import app.geo.features.FeatureCollection
import com.miberen.mapapp.shapes.ShapeDetailsActivity

/**
 * Shows the loaded shape of a drawn feature (the sheet's details button): opens its details screen
 * ([ShapeDetailsActivity], extra `shapeId`), then reports the request as handled.
 */
@Composable
fun showSelectedObject(features: FeatureCollection, featureId: Long, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    LaunchedEffect(features, featureId) {
        features.mapContext?.let { item ->
            ctx.startActivity(Intent(ctx, ShapeDetailsActivity::class.java).putExtra("shapeId", item.id))
        }
        onDismiss()
    }
}
