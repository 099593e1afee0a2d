/*
 * Compose pieces for bottom-sheet content: outlined buttons with an icon and label, three
 * single-line text styles and a label/value row. The painter button can show a selected state and
 * the vector button cannot. Every text helper shows one line and cuts overflow with an ellipsis.
 * The BottomSheetCommons object forwards each call to the matching top-level function unchanged,
 * except that its title turns a null into an empty string.
 */
package app.bottomsheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun BSButton(painterResource: Painter, label: String, selected: Boolean = false, onClick: () -> Unit) {
    // a selected button is drawn in the tertiary colors
    val colors = if(selected) ButtonDefaults.outlinedButtonColors(
        containerColor = MaterialTheme.colorScheme.tertiary,
        contentColor = MaterialTheme.colorScheme.onTertiary)
    else ButtonDefaults.outlinedButtonColors()
    // The 8dp end padding spaces buttons placed side by side; the vector variant uses the same
    // value.
    OutlinedButton(onClick = onClick, modifier = Modifier.padding(end = 8.dp),
        colors = colors) {
        Icon(painter = painterResource, contentDescription = label)
        Spacer(modifier = Modifier.width(8.dp))
        // The label color is set explicitly to match the container, onTertiary when selected and
        // onSurface otherwise, while the icon takes the button's content color.
        Text(text = label, color = if(selected) MaterialTheme.colorScheme.onTertiary
        else MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * This variant has no selected state and uses the default outlined colors, so both icon and label
 * take the button's content color.
 */
@Composable
fun BSButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.padding(end = 8.dp)) {
        Icon(imageVector = icon, contentDescription = label)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = label)
    }
}

@Composable
fun BSLabelAndValue(label: String, value: String) {
    // Both parts are single-line and ellipsized, so a long value is cut off rather than wrapped,
    // with a 12dp gap after the label.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        BSTextSmall(t = label)
        Spacer(modifier = Modifier.size(12.dp))
        BSTextSmall(t = value)
    }
}

/**
 * The three text helpers differ only in typography: bodyMedium here, bodySmall and titleMedium
 * below.
 */
@Composable
fun BSTextNormal(t: String) {
    Text(
        text = t,
        color = MaterialTheme.colorScheme.onSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
fun BSTextSmall(t: String) {
    Text(
        text = t,
        color = MaterialTheme.colorScheme.onSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
fun BSTitle(t: String) {
    Text(
        text = t,
        color = MaterialTheme.colorScheme.onSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.titleMedium
    )
}

/** The sheet parts under the holder name the drawn-feature sheet (JPCBottomSheetVectorFeatureMainFragment) calls. */
object BottomSheetCommons {
    /**
     * Here selected has no default, unlike in BSButton, so callers must always pass it.
     */
    @Composable
    fun painterButton(painter: Painter, label: String, selected: Boolean, onClick: () -> Unit) = BSButton(painter, label, selected, onClick)

    @Composable
    fun vectorButton(icon: ImageVector, label: String, onClick: () -> Unit) = BSButton(icon, label, onClick)

    /**
     * A null title is shown as an empty string, so the Text is still composed rather than skipped.
     */
    @Composable
    fun title(t: String?) = BSTitle(t ?: "")

    @Composable
    fun textNormal(t: String) = BSTextNormal(t)

    @Composable
    fun textSmall(t: String) = BSTextSmall(t)

    @Composable
    fun labelAndValue(label: String, value: String) = BSLabelAndValue(label, value)
}
