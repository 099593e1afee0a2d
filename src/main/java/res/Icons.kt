package res

import com.miberen.mapapp.R

/** Menu icons named under this holder; each refers to the R drawable of the same name. */
object Icons {
    const val viewImage = R.drawable.viewImage
}
