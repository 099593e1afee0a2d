/*
 * Displays one image in a ScalableImageView, taking the title and image source from the launching
 * intent's extras. The image can come from a URL, a drawable resource id or a drawable held in the
 * companion object. These are applied in that order, so a later source replaces an earlier one.
 * Full-screen mode is set up before the window content is created.
 */
package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ToolbarActivity
import com.miberen.mapapp.ui.ScalableImageView

/**
 * A simple activity showing the given image with the [ScalableImageView].
 */
class ImageScaleActivity : ToolbarActivity() {

    private lateinit var imgScaleView: ScalableImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView install the
        // content.
        if (fullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                    .LayoutParams.FLAG_FULLSCREEN
            )
            supportActionBar?.hide()
        }
        super.onCreate(savedInstanceState)
        setContentView(ResourceIdTable.activityImageScale)

        imgScaleView = findViewById(ResourceIds.imageScaleView)

        val extras = intent.extras
        extras?.let {
            if (it.containsKey("title")) {
                supportActionBar?.title = it.getString("title")
            }

            if (it.containsKey("bmp_url") ) {
                imgScaleView.setImageURL(it.getString("bmp_url")!!)
            }

            if (it.containsKey("drawableResId") ) {
                // The key is known to exist here, so the -1 default is used only if the stored
                // value is not an Int.
                val drawable = ContextCompat.getDrawable(this, it.getInt("drawableResId", -1))
                imgScaleView.setImageDrawable(drawable)
            }
        }

        // Applied last, so a set pendingDrawable replaces any image from the extras.
        pendingDrawable?.let {
            imgScaleView.setImageDrawable(it)
        }
    }

    companion object {
        // drawable that is shown in place of the one given by the extras, if set
        private var pendingDrawable: Drawable? = null

        // shows the activity in fullscreen mode without title and action bar
        private var fullScreen: Boolean = false
    }
}
