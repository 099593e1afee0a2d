package com.miberen.mapapp

/**
 * Resource ids used under this holder name (the task service's progress notification icon); each refers to an R field.
 */
object StringResourceIds {
    const val stringResIdA = R.drawable.ic_task_running
}
