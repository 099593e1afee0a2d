package util

import android.content.Context
import app.util.Measure

/** A [Measure] as "value unit" text (Compose screens import it as `util.formatWithValue`). */
fun Measure.formatWithValue(ctx: Context): String = formatWithValue(ctx, Measure.TextStyle2.NORMAL)
