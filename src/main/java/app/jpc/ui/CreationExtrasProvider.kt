/*
 * Supplies view model CreationExtras on demand from a fixed fallback chain.
 */
package app.jpc.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val extrasProvider: (() -> CreationExtras?)?,
    private val owner: Lazy<ViewModelStoreOwner>
): () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // A null provider or null result falls to the owner's default extras, if it has a default
        // factory, else to CreationExtras.Empty.
        return extrasProvider?.invoke() ?: (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
        ?: CreationExtras.Empty
    }
}
