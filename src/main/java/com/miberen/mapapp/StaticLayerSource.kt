/*
 * AdProvider labelled from string resources that reports itself never enabled yet always on.
 */
package com.miberen.mapapp

import android.content.Context

class StaticLayerSource(ctx: Context)
    : AdProvider(ctx, ctx.getString(R.string.static_layer_label), ctx.getString(R.string.static_layer_description)) {

    override val isEnabled = false
    override val isAlwaysOn = true
}
