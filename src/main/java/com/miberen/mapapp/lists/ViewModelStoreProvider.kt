package com.miberen.mapapp.lists

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Object used to retrieve the [ComponentActivity.getViewModelStore] for a
 * ComponentActivity.
 */
class ViewModelStoreProvider(private val activity: ComponentActivity) :
    Function0<ViewModelStore> {
    /**
     * Read from the activity on each call, not when constructed.
     */
    override fun invoke() = activity.viewModelStore
}
