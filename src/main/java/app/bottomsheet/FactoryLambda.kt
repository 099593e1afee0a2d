/*
 * Returns the host activity's default ViewModelProvider.Factory, so view models are created by the
 * activity's factory instead of the fragment's.
 */
package app.bottomsheet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class FactoryLambda(
    private val receiver: Fragment,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = this.receiver.requireActivity().defaultViewModelProviderFactory
}
