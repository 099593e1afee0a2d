package com.miberen.mapapp.shapes

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * The view model store provider for use with the view model.
 */
class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    /**
     * Read on every call rather than captured at construction.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
