/*
 * Forwards each call to the wrapped provider and returns whatever owner it gives.
 */
package app.jpc.ui

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProvider(private val provider: () -> ViewModelStoreOwner): () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        return provider.invoke()
    }
}
