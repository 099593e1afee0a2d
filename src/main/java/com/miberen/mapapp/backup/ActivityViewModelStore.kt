/*
 * Wraps an activity as a no-argument function returning its ViewModel store on each call.
 */
package com.miberen.mapapp.backup

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
