/*
 * Supplies ViewModel creation extras as a function object, preferring the optional provider's
 * result and falling back to the activity's default extras.
 */
package com.miberen.mapapp.backup

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtras(
    private val extrasProvider: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProvider?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
