/*
 * Draws a black eye icon chosen by vm.hideNames, matching HideNamesLabel: the open eye while names
 * are hidden and the crossed eye otherwise.
 */
package es.briladex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import es.briladex.app.AppViewModel

internal class HideNamesIcon(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (vm.hideNames) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
            contentDescription = null,
            tint = Color.Black
        )
    }
}
