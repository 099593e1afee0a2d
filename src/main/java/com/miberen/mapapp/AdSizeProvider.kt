package com.miberen.mapapp

import android.app.Activity
import android.os.Build
import com.google.android.gms.ads.AdSize

object AdSizeProvider {

  /**
   * Determine the screen width (less decorations) to use for the ad width.
   *
   * @return the adaptive banner ad size based on the screen width.
   */
  fun getBannerSize(ctx: Activity): AdSize {
    val windowMetrics = ctx.resources.displayMetrics

    // Falls back to the display width below API 30.
    var adWidthPixels = windowMetrics.widthPixels

    // On API 30+ the current window bounds give a more accurate value for adWidthPixels.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val windowMetricsApi = ctx.windowManager.currentWindowMetrics
      adWidthPixels = windowMetricsApi.bounds.width()
    }

    // Converts pixels to dp and truncates, e.g. 1080 px at density 2.75 gives 392 dp. Density
    // comes from the display metrics on every API level.
    val density = windowMetrics.density
    val adWidth = (adWidthPixels / density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth)
  }
}
