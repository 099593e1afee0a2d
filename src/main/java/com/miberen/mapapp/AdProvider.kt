/*
 * Wraps Google Mobile Ads and the User Messaging Platform consent flow behind the BaseAdProvider
 * API, managing banners per activity and one cached interstitial. Construction starts SDK
 * initialization on a background coroutine. requestConsent updates consent and sends every outcome
 * through notifyConsent, which sets the canRequestAds flag that loadInterstitial checks before
 * loading. loadBanner creates banners and keeps them in a map keyed by activity, so pauseBanner,
 * resumeBanner and destroyBanner can find them. The interstitial passes from loadInterstitial to
 * showInterstitial through the interstitialReady flag.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.miberen.mapapp.R.string as Strings

/**
 * Abstraction for providing ad.
 *
 */
abstract class AdProvider(
  ctx: Context,
  bannerAdId: String,
  admobInterstitialKey: String,
) : BaseAdProvider(bannerAdId) {

  /**
   * Holds the last loaded interstitial, which is shown only while interstitialReady is true, so
   * the reference left behind after showing is not shown again.
   */
  private var interstitialAd: InterstitialAd? = null
  private var interstitialReady = false
  private val interstitialAdUnitId = admobInterstitialKey

  private var canRequestAds = false

  /**
   * Holds one banner per activity; loadBanner overwrites the activity's entry and destroyBanner
   * removes it.
   */
  private val bannerViews = HashMap<Activity, AdView>()

  private val isInterstitialCached: Boolean
    get() = interstitialReady

  private fun logAdapterStatuses(status: InitializationStatus) {
    val statusMap = status.adapterStatusMap
    for (adapterClass in statusMap.keys) {
      val adapterStatus = statusMap[adapterClass]!!
      Log.d(
        "Admob",
        String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, adapterStatus.description, adapterStatus.latency)
      )
    }
  }

  /**
   * Every consent outcome passes through here, so the canRequestAds gate is updated before the
   * caller's callback sees the result.
   */
  private fun notifyConsent(activity: Activity, cb: (ConsentResult) -> Unit, result: ConsentResult) {
    canRequestAds = result.isRequiredPrivacyInformation
    cb(result)
  }

  init {
    // Initialization runs off the main thread and nothing waits for it, so ad requests made right
    // after construction can start before it completes.
    CoroutineScope(Dispatchers.IO).launch {
      MobileAds.initialize(ctx.applicationContext) { initStatus ->
        logAdapterStatuses(initStatus)
      }
    }
  }

  override fun requestConsent(activity: Activity, cb: (ConsentResult) -> Unit) {
    val appContext = activity.applicationContext
    val params = ConsentRequestParameters.Builder()
      .setTagForUnderAgeOfConsent(false)
      .build()
    val consentInformation = UserMessagingPlatform.getConsentInformation(appContext)
    consentInformation.requestConsentInfoUpdate(
      activity,
      params,
      {
        loadConsentForm(activity, cb, consentInformation)
      },
      { e -> handleConsentError(activity, cb, e) }
    )
    // Reports the consent state already stored on the device at once, before the asynchronous
    // update finishes, so cb can fire several times: now, and again from the form or error path.
    notifyConsent(activity, cb, ConsentResult(consentInformation.canRequestAds()))
  }

  private fun loadConsentForm(activity: Activity, cb: (ConsentResult) -> Unit, consentInformation: ConsentInformation) {
    // The form is shown only if UMP requires it; on an error, cb first receives the failure
    // message and is then called again with the current canRequestAds value.
    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { e ->

      e?.let {
        val msg = "${it.errorCode}: ${it.message}"
        notifyConsent(activity, cb, ConsentResult(false, msg))
      }

      notifyConsent(activity, cb, ConsentResult(consentInformation.canRequestAds()))
    }
  }

  private fun handleConsentError(activity: Activity, cb: (ConsentResult) -> Unit, e: FormError) {
    val msg = "${e.errorCode}: ${e.message}"
    notifyConsent(activity, cb, ConsentResult(false, msg))
  }

  override fun destroyBanner(activity: Activity) {
    super.destroyBanner(activity)
    bannerViews[activity]?.let {
      it.destroy()
      bannerViews.remove(activity)
    }
  }

  override fun getPrivacyLabel(ctx: Context): String {
    return ctx.getString(Strings.privacyLabel)
  }

  override fun resumeBanner(activity: Activity) {
    super.resumeBanner(activity)
    bannerViews[activity]?.let { view ->
      if (view.isShown) {
        resumeView(activity, view)
      }
    }
  }

  /**
   * Replaces whatever the container holds with a fresh adaptive banner sized to the current window
   * width. The listener is attached only when a callback is given; then a failed load triggers a
   * reload while callback.shouldRetry() is true, and the view is set to GONE in either case.
   */
  override fun loadBanner(activity: Activity, container: LinearLayout, callback: BaseAdProvider.BannerCallback?) {
    val adView = AdView(activity)
    adView.adUnitId = bannerAdUnitId
    adView.setAdSize(AdSizeProvider.getBannerSize(activity))
    container.removeAllViews()
    container.addView(adView)

    val adRequest = AdRequest.Builder().build()

    callback?.let {
      adView.adListener = object : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
          if (callback.shouldRetry()) {
            reloadBanner(activity, adView, callback)
          }
          adView.visibility = View.GONE
        }

        override fun onAdLoaded() {
          callback.onBannerLoaded(adView)
          val responseInfo = adView.responseInfo
          Log.d("Admob", "Banner adapter class name: " + responseInfo?.mediationAdapterClassName)
        }
      }
    }
    adView.loadAd(adRequest)
    bannerViews[activity] = adView
  }

  override fun loadInterstitial(activity: Activity) {

    // An ad that is loaded but not yet shown is kept rather than replaced, and nothing loads until
    // consent allows it.
    if (isInterstitialCached || !canRequestAds) {
      return
    }

    interstitialReady = false
    val adRequest = AdRequest.Builder().build()
    InterstitialAd.load(activity, interstitialAdUnitId, adRequest, object : InterstitialAdLoadCallback() {
      override fun onAdLoaded(interstitialAd: InterstitialAd) {
        this@AdProvider.interstitialAd = interstitialAd
        interstitialReady = true
      }

      override fun onAdFailedToLoad(error: LoadAdError) {
        Log.i(AdProvider::class.java.name, "(onAdFailedToLoad()")
      }
    })
  }

  override fun showPrivacyOptions(activity: Activity, errorCallback: (msg: String) -> Unit) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity) { e ->
      if (e != null) {
        errorCallback(e.message)
        Log.e("Ad consent", e.message)
      }
    }
  }

  override fun showInterstitial(activity: Activity): Boolean {
    if (interstitialReady) {
      interstitialAd?.show(activity)
      // Clearing the flag lets the next loadInterstitial call fetch a fresh ad.
      interstitialReady = false
      return true
    }
    return false
  }

  override fun pauseBanner(activity: Activity) {
    super.pauseBanner(activity)
    bannerViews[activity]?.let { view ->
      if (view.visibility == View.GONE) {
        pauseView(activity, view)
      }
    }
  }

  override fun getDisplayName(ctx: Context): String {
    return ctx.getString(Strings.adNetworkName)
  }

  private fun reloadBanner(activity: Activity, adView: AdView, callback: BaseAdProvider.BannerCallback) {
    adView.loadAd(AdRequest.Builder().build())
  }

  private fun resumeView(activity: Activity, view: AdView) {
    view.resume()
  }

  private fun pauseView(activity: Activity, view: AdView) {
    view.pause()
  }

  companion object
}
