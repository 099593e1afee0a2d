package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Get the [ViewModelStore] from the given [ComponentActivity].
 */
class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
