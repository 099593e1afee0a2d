/*
 * Wraps the screen in a Material 3 Scaffold, with TopBarContent as the top bar and
 * ListScreenContent as the body, which receives the scaffold's inner padding.
 */
package com.miberen.mapapp.jpc

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

/**
 * The wrapping scaffold for the content.
 */
internal class MainScaffoldContent(private val activity: JPCMoveDBItemActivity) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Scaffold(
            topBar = { TopBarContent(activity)() },
            content = { ListScreenContent(activity)(it) }
        )
    }
}
