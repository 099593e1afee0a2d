package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Returns the produced creation extras, or the activity's default ones if there are none.
 */
class ViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
)
    : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The activity defaults are used only when no producer was given; otherwise the producer's
        // result is returned.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
