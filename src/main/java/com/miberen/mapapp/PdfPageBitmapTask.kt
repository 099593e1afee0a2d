/*
 * Renders one PDF page to a bitmap in the background step of a BitmapTask, then runs the caller's
 * callback after the base class has handled the result.
 */
package com.miberen.mapapp

import android.graphics.Bitmap

import androidx.fragment.app.FragmentActivity

import pdf.DrawConfig

import task.BitmapTask

class PdfPageBitmapTask(fragAct: FragmentActivity, private val pdfPage: DrawConfig,
                        private val finishedCallback: () -> Unit) : BitmapTask(fragAct) {

    override fun onResult(result: Bitmap?) {
        super.onResult(result)
        finishedCallback()
    }

    override fun doInBackground(): Bitmap? {
        return pdfPage.renderBitmap()
    }
}
