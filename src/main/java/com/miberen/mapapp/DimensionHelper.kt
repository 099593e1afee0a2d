package com.miberen.mapapp

import android.content.Context

object DimensionHelper {

    fun getDimension(ctx: Context): Int {
        return ctx.resources.getDimensionPixelSize((Dimens.default_size))
    }

}
