/*
 * Draws the white action icons at the end of a top bar: a search toggle and an overflow menu. It
 * keeps no state of its own. Every tap flips a MutableState flag that the caller owns (searching,
 * query, menuOpen, sortOpen), so the caller decides what those flags show. The menu always offers
 * sorting, and offers a favorite toggle only when a stream is current. Favorite status is read
 * from the view model and changed through it.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.briladex.app.AppViewModel
import es.briladex.app.data.LiveStream

@Composable
private fun SearchBarContent(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    current: LiveStream?,
    sortOpen: MutableState<Boolean>,
    vm: AppViewModel,
) {
    // A fixed 30dp gap separates these icons from the content before them.
    Spacer(Modifier.width(30.dp))
    // Closing the search also clears the query
    Icon(
        if (searching.value) Icons.Filled.Close else Icons.Filled.Search,
        "Buscar",
        Modifier.size(44.dp)
            .clickable { searching.value = !searching.value; if (!searching.value) query.value = "" }
            .padding(6.dp),
        tint = Color.White
    )

    // The Box anchors the DropdownMenu to the overflow icon, so the menu opens at that icon's
    // top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        Icon(
            Icons.Filled.MoreVert, "Menú",
            Modifier.size(44.dp).clickable { menuOpen.value = true }.padding(6.dp),
            tint = Color.White
        )
        // Menu visibility follows menuOpen, and a dismiss such as an outside tap or back resets it
        // to false.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }, modifier = Modifier.background(Color.White)) {
            // Choosing "Ordenar" closes this menu before raising sortOpen, so the two never show
            // open together. This composable only sets the flag.
            DropdownMenuItem(
                text = {
                    Text("Ordenar", color = Color.Black)
                },
                onClick = { menuOpen.value = false; sortOpen.value = true },
                leadingIcon = {
                    Icon(
                        Icons.Default.Sort,
                        contentDescription = null,
                        tint = Color.Black
                    )
                }
            )
            // With no current stream the favorite item is left out entirely. The value of fav is
            // read during composition, so the label and icon match the favorites as of the last
            // recomposition.
            current?.let { s ->
                val fav = vm.favorites.contains(s.streamId)
                // A click closes the menu and then calls toggleFavorite. For example, if the
                // streamId is already in favorites, the item reads "Quitar de favoritos" with a
                // filled heart, and clicking it removes the stream.
                DropdownMenuItem(
                    text = { Text(if (fav) "Quitar de favoritos" else "Añadir a favoritos", color = Color.Black) },
                    onClick = { menuOpen.value = false; vm.toggleFavorite(s) },
                    leadingIcon = {
                        Icon(
                            if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            null,
                            tint = Color.Black
                        )
                    }
                )
            }
        }
    }
}
