/*
 * Puts the name-editing fields inside a full-width rounded card. The focus requester, activity and
 * optional item pass unchanged to EditNameFieldsContent, which is built and run inside the card's
 * column scope.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.TimedLocationItem

internal class EditNameCard(
    private val requester: FocusRequester,
    private val activity: JPCShapeListActivity,
    private val item: TimedLocationItem?
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A new EditNameFieldsContent is built on each recomposition, so any state the form needs
        // lives in the activity's view model.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            content = { EditNameFieldsContent(requester, activity, item)(this) }
        )
    }
}
