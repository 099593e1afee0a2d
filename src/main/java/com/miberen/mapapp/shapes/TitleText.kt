/*
 * Renders the top-bar title. The view model's buildTitle returns a pair that is destructured into
 * the text and its font size, and both are applied to a single Text padded 16dp from the start.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content for the TopBar title.
 */
internal class TitleText(
    private val activity: JPCShapeListActivity,
) : @Composable () -> Unit {

    @Composable
    private fun composeTitle() {
        val (title, fontSize) = activity.viewModel.buildTitle(activity)
        Text(
            text = title,
            fontSize = fontSize,
            modifier = Modifier
                .padding(start = 16.dp)
        )
    }

    @Composable
    override fun invoke() {
        composeTitle()
    }
}
