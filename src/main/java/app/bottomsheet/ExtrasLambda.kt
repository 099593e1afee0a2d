/*
 * Returns the optional producer's CreationExtras when it yields a non-null value, and otherwise
 * the host activity's default extras.
 */
package app.bottomsheet

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ExtrasLambda(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val fragment: Fragment,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // A missing producer and a producer returning null both fall through to the activity
        // defaults below.
        extrasProducer?.let { producer ->
                producer.invoke()?.let { return it }
            }
        return fragment.requireActivity().defaultViewModelCreationExtras
    }
}
