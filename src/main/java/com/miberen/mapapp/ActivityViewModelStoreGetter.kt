/*
 * Exposes a ComponentActivity's store as a no-argument function. The property is read again on
 * each call, not captured when the object is built.
 */
package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns the activity's `ViewModelStore`.
 */
class ActivityViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
