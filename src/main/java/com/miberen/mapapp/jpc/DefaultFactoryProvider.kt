package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Get the default [ViewModelProvider.Factory] for the given [ComponentActivity].
 */
class DefaultFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {

    /**
     * Reads the activity's default factory on every invocation. Nothing is cached here.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
