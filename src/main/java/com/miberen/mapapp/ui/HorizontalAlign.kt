package com.miberen.mapapp.ui

/**
 * Horizontal placement of a label (or callout) relative to its anchor point.
 */
enum class HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT
}
