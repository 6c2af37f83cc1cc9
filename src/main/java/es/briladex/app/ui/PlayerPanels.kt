/*
 * Draws a player icon button that opens a dropdown for picking a track, with a header, an optional
 * "off" row and a check mark on the active row. The open state belongs to the caller: the icon
 * requests opening, and dismissing or choosing a row requests closing through onOpenChange. Each
 * choice is reported through onSelect before the close request. TrackItem draws each row, showing
 * it bold and checked when it is selected.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import es.briladex.app.player.TrackOption

@Composable
internal fun TrackMenuButton(
    icon: ImageVector,
    description: String,
    tracks: List<TrackOption>,
    disabled: Boolean,
    emptyText: String,
    allowDisable: Boolean,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onSelect: (TrackOption?) -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        Icon(
            icon,
            contentDescription = description,
            tint = Color.White,
            modifier = Modifier.size(48.dp).clickable { onOpenChange(true) }.padding(12.dp)
        )
        DropdownMenu(
            expanded = open,
            onDismissRequest = { onOpenChange(false) },
            modifier = Modifier.background(Color.White)
        ) {
            Text(
                text = description,
                color = Color.Black,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // With no tracks there is one gray row that only closes the menu, so onSelect is never
            // called and no "off" row appears, even when allowDisable is true.
            if (tracks.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(emptyText, color = Color.Gray) },
                    onClick = { onOpenChange(false) }
                )
            } else {
                if (allowDisable) {
                    // A null selection stands for turning tracks off, and this row is checked
                    // exactly when disabled is true.
                    TrackItem("Desactivados", disabled) {
                        onSelect(null)
                        onOpenChange(false)
                    }
                }
                tracks.forEach { track ->
                    TrackItem(track.label, !disabled && track.selected) {
                        onSelect(track)
                        onOpenChange(false)
                    }
                }
            }
        }
    }
}

@Composable
private fun TrackItem(label: String, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                label,
                color = Color.Black,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        },
        onClick = onClick,
        trailingIcon = {
            if (selected) Icon(
                Icons.Filled.Check,
                contentDescription = null,
                tint = LionColors.Teal
            )
        }
    )
}
