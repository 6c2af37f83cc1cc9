/*
 * Menu label whose wording follows vm.hideNames: when names are hidden it offers to show them, and
 * otherwise it offers to hide them, always in black text.
 */
package es.briladex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import es.briladex.app.AppViewModel

internal class HideNamesLabel(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke() {
        Text(
            if (vm.hideNames) "Mostrar nombre de canal" else "Ocultar nombre de canal",
            color = Color.Black
        )
    }
}
