package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * This class provides the creation extras for view model creation.
 *
 * Falls back to the activity's default extras when no producer is set or it yields none.
 *
 * @param extrasProducer Extras producer
 * @param activity Activity instance
 */
class CreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity): () -> CreationExtras {
        override fun invoke(): CreationExtras {
            // The fallback is taken only when no producer is set. A set producer's result is
            // always used as returned.
            return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        }
    }
