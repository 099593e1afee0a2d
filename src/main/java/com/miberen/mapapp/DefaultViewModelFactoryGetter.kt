/*
 * Exposes the activity's default ViewModel factory as a no-argument function. The property is read
 * on each invocation, not captured at construction.
 */
package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Returns the activity's default `ViewModelProvider.Factory`.
 */
class DefaultViewModelFactoryGetter(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
