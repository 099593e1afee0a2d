/*
 * Returns the activity's view model store, read from the activity on each invocation.
 */
package com.miberen.mapapp.wizard

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class StoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
