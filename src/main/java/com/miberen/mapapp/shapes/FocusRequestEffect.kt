/*
 * Asks the given focus requester for focus when run as a suspend block that receives a coroutine
 * scope, such as an effect launched after composition.
 */
package com.miberen.mapapp.shapes

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusRequestEffect(private val requester: FocusRequester) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requester.requestFocus()
    }
}
