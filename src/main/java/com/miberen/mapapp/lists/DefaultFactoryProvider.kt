package com.miberen.mapapp.lists

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Object used to retrieve the [ComponentActivity.getDefaultViewModelProviderFactory]
 * for a ComponentActivity.
 */
class DefaultFactoryProvider(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    /**
     * Read from the activity on each call, so nothing is fetched before it is needed.
     */
    override fun invoke() = activity.defaultViewModelProviderFactory
}
