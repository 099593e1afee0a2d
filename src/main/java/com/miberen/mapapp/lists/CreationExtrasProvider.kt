package com.miberen.mapapp.lists

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Object used to retrieve the [extrasProducer] for a ComponentActivity or
 * [ComponentActivity.getDefaultViewModelCreationExtras] if
 * the [extrasProducer] is null.
 */
class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) :
    Function0<CreationExtras> {
    /**
     * A given producer always wins; the activity's default extras are used only when it is null.
     */
    override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
