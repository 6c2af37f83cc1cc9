/*
 * Fills the categories dropdown with two entries: one toggles whether EPG appears above or below
 * the tiles and then closes the menu, the other hands control to the sort menu through the two
 * shared boolean states.
 */
package es.briladex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.briladex.app.AppViewModel

/**
 * Contenido del DropdownMenu del explorador de Categorías.
 */
@Composable
internal fun ColumnScope.LiveCategoriesMenuContent(
    vm: AppViewModel,
    menuOpen: MutableState<Boolean>,
    sortOpen: MutableState<Boolean>,
) {
    // Label and checkbox both read vm.liveShowEpgOnTiles, so they show the current placement; the
    // checkbox has no handler, so taps on it go through onClick.
    DropdownMenuItem(
        text = { Text(if (vm.liveShowEpgOnTiles) "EPG por encima del mosaico" else "EPG por debajo del mosaico") },
        onClick = { vm.toggleLiveShowEpgOnTiles(); menuOpen.value = false },
        leadingIcon = { Checkbox(checked = vm.liveShowEpgOnTiles, onCheckedChange = null) },
    )
    // Clearing menuOpen and setting sortOpen in one click leaves only the sort menu open.
    DropdownMenuItem(
        text = { Text("Orden") },
        leadingIcon = { Icon(Icons.Filled.ArrowDropDown, null) },
        // Cierra este menú y abre el de orden
        onClick = remember { { menuOpen.value = false; sortOpen.value = true } },
    )
}
