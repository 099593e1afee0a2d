// Stand-in for Google Play's In-App Review library (com.google.android.play:review, not served here). There is no
// Play Store on this machine, so a review can never be shown: every review flow request fails, and the app falls
// back to its store listing as it does when the Play Store declines to show the review.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The review info a successful request hands over; never made here. */
class ReviewInfo private constructor()

/** Asks for the in-app review flow: answers "no review" (the request fails). */
class ReviewManager internal constructor() {

    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forException(IllegalStateException("In-app review is not available"))

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> =
        Tasks.forException(IllegalStateException("In-app review is not available"))
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager()
}
