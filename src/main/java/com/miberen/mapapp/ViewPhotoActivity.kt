/*
 * Shows one photo full screen, taking its URI, an optional thumbnail path and a title from the
 * intent extras in onCreate. Picasso loads the full image into a zoomable view and cross-fades it
 * in over a transition image view that carries the shared element name. EXIF data read beforehand
 * sets the image's rotation. The toolbar menu opens or shares the photo through PhotoHelper, and
 * leaving the screen restores the transition view so the return transition runs on it.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface
import app.cache.LoadCallback
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.ui.ScalableImageView
import com.miberen.mapapp.ui.ScalableImageView as PinchZoomImageView
import com.squareup.picasso.Picasso
import app.dialogs.ConfirmDialog
import java.io.File
import app.util.AppLog
import app.util.DialogHelper
import app.util.PhotoHelper

/**
 * View an image in fullscreen.
 *
 */
class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.OnScaleChangeListener {

  private lateinit var toolbar: Toolbar
  private var photoUri: Uri? = null
  private lateinit var imageView: PinchZoomImageView
  private lateinit var imageViewTransition: ImageView
  private var thumbFile: File? = null

  private var exifInterface: ExifInterface? = null

  override fun onScaleChanged(deltaScale: Float) {}

  private fun loadFullSizeImage(uri: Uri) {
    loadImage(uri)
    AppLog.log("loadFullSizeImage()")
  }

  /**
   * Picasso fits and centers the image inside the view. On success, a 300 ms animation raises the
   * full image's alpha from 0 to 1 while lowering the transition view's alpha by the same amount,
   * so at an animated value of 0.25 the two alphas are 0.25 and 0.75.
   */
  private fun loadImage(uri: Uri) {
    Picasso.get()
      .load(uri)
      .fit()
      .centerInside()
      .into(imageView, object : LoadCallback {

        override fun onSuccess() {
          val va = ValueAnimator.ofFloat(0f, 1f)
          va.repeatCount = 0
          va.interpolator = AccelerateDecelerateInterpolator()
          va.duration = 300
          va.addUpdateListener { animation ->
            val alpha = animation.animatedValue as Float
            imageView.alpha = alpha
            imageViewTransition.alpha = (1 - alpha)
          }
          va.start()
        }

        override fun onError(e: Exception) {}
      })

    // Rotation is set as soon as the load is requested, not after it finishes, and depends on
    // exifInterface having been read in onCreate before this call; a result of 0 leaves the view's
    // rotation unchanged.
    val degrees = PhotoHelper.getRotationDegrees(exifInterface)
    if (degrees == 0f) {
      return
    }
    imageView.rotation = degrees
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(com.miberen.mapapp.ResourceIdTable.viewPhotoLayout)

    // Insets are applied to the content view only in edge-to-edge mode, before the window is
    // switched to it.
    if (EdgeToEdgeHelper.isEdgeToEdge()) {
      findViewById<ViewGroup>(android.R.id.content).also { v ->
        EdgeToEdgeHelper.applyInsets(v)
      }
      enableEdgeToEdge()
    }

    imageView = findViewById(com.miberen.mapapp.ResourceIds.imageView)
    imageViewTransition = findViewById(com.miberen.mapapp.ResourceIds.imageViewTransition)
    ViewCompat.setTransitionName(imageViewTransition, "view:image")

    toolbar = findViewById(com.miberen.mapapp.ResourceIds.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.also { ab ->
      ab.setDisplayShowTitleEnabled(true)
      ab.setHomeButtonEnabled(true)
      ab.setDisplayHomeAsUpEnabled(true)
    }

    val args = intent.extras
    if (args != null) {

      if (args.containsKey("thumb_fpath")) {
        args.getString("thumb_fpath")?.also {
          val file = File(it)
          if (file.exists()) {
            thumbFile = file
          }
        }
      }

      // exifInterface is created before loadFullSizeImage so that loadImage can read the rotation;
      // if no file is found for the URI, exifInterface stays null when it reaches
      // PhotoHelper.getRotationDegrees.
      if (args.containsKey("photo_uri")) {
        val uri: Uri? = Uri.parse(args.getString("photo_uri"))
        uri?.also {
          PhotoHelper.findPhotoFile(this, it)?.also { photoFile ->
            exifInterface = ExifInterface(photoFile.absolutePath)
          }

          loadFullSizeImage(it)
        }
        photoUri = uri
      }

      if (args.containsKey("title")) {
        supportActionBar?.title = args.getString("title")
      }
    }
  }

  /**
   * Item ids 1 and 2 are the ones onOptionsItemSelected handles for viewing and sharing; view
   * always sits in the action bar, while share sits only in the overflow menu.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menu.add(Menu.NONE, 1, 0, com.miberen.mapapp.ResourceIds2.viewLabel)
      .setIcon(res.Icons.viewImage)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    menu.add(Menu.NONE, 2, 0, com.miberen.mapapp.ResourceIds2.shareLabel)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {

      1 -> {
        photoUri?.let {
          PhotoHelper.viewImage(this, it)
        }
        return true
      }

      2 -> {
        try {
          photoUri?.let {
            PhotoHelper.shareImage(this, it)
          }
        } catch (e: Exception) {
          AppLog.logError(e)
        }

        return true
      }

      3 -> {
        val dialog = ConfirmDialog()
        val args = Bundle()
        args.putString("title", "ExifData")
        args.putString("msg", PhotoHelper.describeExif(this, exifInterface!!))
        args.putBoolean("bt.neg.visible", false)
        dialog.arguments = args

        DialogHelper.showOrAddDialog(supportFragmentManager, dialog, false)
        return true
      }

      android.R.id.home -> {
        supportFinishAfterTransition()
        return true
      }
    }
    return false
  }

  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    // Hides the view action when no photo URI arrived in the extras.
    menu.findItem(1)?.isVisible = photoUri != null
    return true
  }

  /**
   * Hiding the full image and making the transition view opaque before finishing lets the shared
   * element animation run on the view named view:image.
   */
  override fun supportFinishAfterTransition() {

    imageView.visibility = View.GONE
    imageViewTransition.alpha = 1f

    super.supportFinishAfterTransition()
  }

  companion object
}
