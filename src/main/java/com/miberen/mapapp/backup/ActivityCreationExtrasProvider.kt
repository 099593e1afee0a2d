package com.miberen.mapapp.backup

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    /**
     * Invokes the Function and returns the result.
     *
     * @return result of the invoke.
     */
    override fun invoke(): CreationExtras {
        // Falls back to the activity's default extras when no producer is given or it returns
        // null.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
