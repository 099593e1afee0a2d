package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns the activity's view model store.
 *
 * @param activity Activity whose store is returned
 */
class ViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
    /**
     * The store is read on each call. The activity throws if it is not yet attached to an
     * application.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
