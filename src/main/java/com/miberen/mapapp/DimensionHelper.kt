/*
 * Reads the default_size dimension resource as a whole pixel size for the given context.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.R.dimen as Dimens

object DimensionHelper {

    fun getDimension(ctx: Context): Int {
        return ctx.resources.getDimensionPixelSize((Dimens.default_size))
    }

}
