/*
 * Supplies the hosting activity's ViewModelStore, so view models are scoped to the activity rather
 * than the fragment.
 */
package app.bottomsheet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityStoreLambda(
    private val receiver: Fragment,
) : Function0<ViewModelStore> {
    /**
     * requireActivity throws IllegalStateException if the fragment is not attached when this runs.
     */
    override fun invoke(): ViewModelStore = this.receiver.requireActivity().viewModelStore
}
