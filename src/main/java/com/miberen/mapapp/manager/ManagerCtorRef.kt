package com.miberen.mapapp.manager

import android.content.Context

/**
 * Constructor reference creating a [DbLayerManager] for a [Context].
 */
internal object ManagerCtorRef : (Context) -> DbLayerManager {
    /**
     * Each call creates a new DbLayerManager, and no instance is reused.
     */
    override fun invoke(context: Context): DbLayerManager {
        return DbLayerManager(context)
    }
}
