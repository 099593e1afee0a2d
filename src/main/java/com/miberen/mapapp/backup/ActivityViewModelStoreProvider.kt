package com.miberen.mapapp.backup

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Each call returns the activity's own store, scoping view models to it.
 */
class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    /**
     * Invokes the Function and returns the result.
     *
     * @return result of the invoke.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
