/*
 * Resolves a theme attribute on the context's theme and returns the raw data of the filled
 * TypedValue, following references by default.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue

/**
 * Convenience method to resolve an attribute value.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Context.resolveThemeAttribute(
    attr: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    this.theme.resolveAttribute(attr, typedValue, resolveRefs)
    return typedValue.data
}
