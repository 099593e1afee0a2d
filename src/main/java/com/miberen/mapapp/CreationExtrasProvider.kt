package com.miberen.mapapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A function delivering the [CreationExtras] to create view models from.
 *
 * @param provider Optional callback used to return the [CreationExtras]. Fall back to use the [activity]'s
 * instance if `provider` is `null` or returns `null`.
 * @param activity The [ComponentActivity] to fall back to get the [CreationExtras] from.
 */
class CreationExtrasProvider(private val provider: (() -> CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {

    /**
     * A non-null provider result wins. Otherwise the activity's default extras are used.
     */
    override fun invoke(): CreationExtras {
        return provider?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
