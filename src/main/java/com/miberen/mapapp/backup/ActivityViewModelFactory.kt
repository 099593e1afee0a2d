/*
 * Wraps an activity as a no-argument function returning its default ViewModel factory on each
 * call.
 */
package com.miberen.mapapp.backup

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
