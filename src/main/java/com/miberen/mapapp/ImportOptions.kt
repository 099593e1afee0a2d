package com.miberen.mapapp

/**
 * Options for importing items from files.
 */
class ImportOptions {

    /**
     * Whether imported lines (routes) are simplified (generalized) to fewer points.
     */
    var generalize = false

    /**
     * Same as [generalize].
     */
    val isSimplify: Boolean
        get() = generalize
}
