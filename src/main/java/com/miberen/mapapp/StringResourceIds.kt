package com.miberen.mapapp

/**
 * Resource ids used under this holder name (the task service's progress notification icon, the MBTiles wizard's message); each refers to an R field.
 */
object StringResourceIds {
    const val stringResIdA = R.drawable.ic_task_running
    const val permissionDeniedMsg = R.string.permissionDeniedMsg
}
