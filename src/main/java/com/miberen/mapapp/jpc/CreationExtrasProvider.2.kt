package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Resolve the [CreationExtras], falling back to the activity's defaults.
 */
class CreationExtrasProvider(private val extrasProvider: (() -> CreationExtras)?, private val activity: ComponentActivity) :
    () -> CreationExtras {

    override fun invoke(): CreationExtras = extrasProvider?.invoke() ?: activity.defaultViewModelCreationExtras
}
