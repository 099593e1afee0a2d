/*
 * Provider base that adds a pro-version background task and the Play in-app review flow to
 * LayerProvider. isAvailable returns a flag that is always true. requestReview asks the Play
 * review manager for review info without blocking and reports through the callback whether the
 * flow was launched.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import com.google.android.play.core.review.ReviewManagerFactory
import app.util.AppLog

abstract class ReviewLayerProvider : LayerProvider() {
    private val reviewAllowed = true

    /**
     * @return all background tasks
     */
    override fun createBackgroundTasksList(app: Application): Array<BackgroundTask>? {
        val ctx = app.applicationContext
        val proVersionChecker: BackgroundTask = ProVersionChecker(ctx)
        return arrayOf(proVersionChecker)
    }

    override val isAvailable: Boolean
        get() = reviewAllowed

    override fun requestReview(activity: Activity, callback: (Boolean) -> Unit) {
        val reviewManager = ReviewManagerFactory.create(activity.applicationContext)
        val reviewRequest = reviewManager.requestReviewFlow()
        // Runs when the request task completes. The callback gets true once launchReviewFlow has
        // been called, not when the user has finished a review. It gets false on a failed request
        // or an exception.
        reviewRequest.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                try {
                    val reviewInfo = request.result
                    val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                    callback(true)
                } catch (e: Exception) {
                    AppLog.logError(e)
                    callback(false)
                }
            } else {
                callback(false)
            }
        }
    }
}
