/*
 * Shows live TV categories in a hideable side panel and the selected category's channels in a
 * grid, with a top bar for channel search, a column toggle and a sort menu. LiveCategoriesScreen
 * reads the category and channel lists from AppViewModel and caches them with remember, keyed on
 * the view model's data version, favorites, history, selected category and sort mode. Each list is
 * then filtered by its own local query. CatalogCategoryDrawer and CategoryRow draw the category
 * list and report a choice through onSelect, which also clears the channel query. ChannelTile
 * draws one channel and falls back to the Lion logo when there is no usable icon.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import es.briladex.app.AppViewModel
import es.briladex.app.data.CatItem
import es.briladex.app.data.LiveStream

// ── Categorías + canales ──────────────────────────────────────────

@Composable
fun LiveCategoriesScreen(vm: AppViewModel) {
    // El menú de categorías (lateral) se oculta/muestra como en un OTT.
    val drawerOpen = remember { mutableStateOf(true) }
    // Búsqueda de categorías (panel lateral) y de canales (barra superior),
    // independientes entre sí.
    val catQuery = remember { mutableStateOf("") }
    // Kept separate from catQuery and reset whenever a category is selected, so a channel filter
    // never carries over into the next category.
    val chQuery = remember { mutableStateOf("") }
    // Menú "⋮" y diálogo de ordenar.
    val menuOpen = remember { mutableStateOf(false) }
    // Opens SortDialog, which is drawn after LionBackground so it sits above the whole screen.
    val sortOpen = remember { mutableStateOf(false) }
    // Reading these values here makes them keys of the remember blocks below, so the lists are
    // rebuilt only when one of them changes (compared by equals), not on every recomposition.
    val dataVersion = vm.dataVersion
    val favorites = vm.favorites
    val history = vm.history
    // Favorites and history are keys as well as dataVersion, so a change to either rebuilds the
    // category list even when the catalog data itself is unchanged.
    val cats = remember(dataVersion, favorites, history) {
        vm.categoryItems()
    }
    val catNeedle = catQuery.value
    // Case-insensitive substring match on the name, so "dep" keeps "Deportes". A blank query,
    // including one made only of spaces, keeps the whole list.
    val shownCats = remember(cats, catNeedle) {
        if (catNeedle.isBlank()) {
            cats
        } else {
            cats.filter { it.name.contains(catNeedle, ignoreCase = true) }
        }
    }
    // sortMode is a key so that setSort from the menu or dialog rebuilds the list, and streamsFor
    // is asked again for the current category and order.
    val channels = remember(dataVersion, vm.selectedCategory, vm.sortMode, vm.favorites, vm.history) {
        vm.streamsFor(vm.selectedCategory)
    }
    val channelNeedle = chQuery.value
    // Same filtering rule as the categories, matched against the stream's name field.
    val shownChannels = remember(channels, channelNeedle) {
        if (channelNeedle.isBlank()) channels else channels.filter { it.name.contains(channelNeedle, ignoreCase = true) }
    }

    // Two panes in a Row: the optional category drawer at a fixed width, then the channel column
    // taking whatever width is left.
    LionBackground {
        Row(Modifier.fillMaxSize()) {
            // ── Panel de categorías (ocultable como en un OTT) ─────────
            if (drawerOpen.value) CatalogCategoryDrawer(
                shownCats = shownCats,
                selectedKey = vm.selectedCategory,
                catQuery = catQuery.value,
                onQueryChange = { catQuery.value = it },
                onBack = { vm.back() },
                onClose = { drawerOpen.value = false },
                onSelect = { id -> vm.selectCategory(id); chQuery.value = "" },
            )
            // ── Panel de canales (ocupa el resto del ancho) ────────────
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .background(Color(0x55101A26)),
            ) {
                // Barra superior.
                Row(
                    Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cuando se oculta el panel de categorías, un botón
                    // para volver a mostrarlo.
                    if (!drawerOpen.value) Icon(
                        Icons.Filled.Menu, contentDescription = "Categorías",
                        tint = Color.White,
                        modifier = Modifier.size(40.dp).clickable { drawerOpen.value = true }.padding(6.dp),
                    )
                    // The 0.7 and 1.3 weights split the width left over after the fixed-size
                    // icons, giving the title 35% and the search field 65%, with the title
                    // ellipsized to one line.
                    Text(
                        vm.categoryName(vm.selectedCategory),
                        modifier = Modifier.weight(0.7f),
                        color = Color.White, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The channel query lives in this screen, not in the field, so that selecting
                    // a category can clear it.
                    CatalogSearchField(chQuery.value, { chQuery.value = it }, "Buscar canales", Modifier.weight(1.3f))
                    Spacer(Modifier.width(6.dp))
                    // Toggle 1 / 2 canales por fila.
                    Icon(
                        if (vm.gridColumns == 1) Icons.Filled.GridView else Icons.AutoMirrored.Filled.ViewList,
                        contentDescription = if (vm.gridColumns == 1) "Ver en 2 columnas" else "Ver en 1 columna",
                        tint = Color.White,
                        modifier = Modifier.size(44.dp).clickable { vm.toggleGridColumns() }.padding(8.dp),
                    )
                    // Menú "⋮" con las opciones de ordenar y la de ocultar los nombres.
                    Box {
                        // The icon and the menu share one Box so the dropdown is anchored to this
                        // icon's position.
                        Icon(
                            Icons.Filled.MoreVert, contentDescription = "Menú",
                            tint = Color.White,
                            modifier = Modifier.size(44.dp).clickable { menuOpen.value = true }.padding(6.dp),
                        )
                        // Dismissing by tapping outside only closes the menu and leaves the sort
                        // mode unchanged.
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                            modifier = Modifier.background(Color.White),
                        ) {
                            // The integer passed to setSort follows the item labels: 0 is by name,
                            // 1 by channel number, 2 by last watched. Each item closes the menu
                            // after applying.
                            DropdownMenuItem(
                                text = { Text("Ordenar por nombre") },
                                onClick = { vm.setSort(0); menuOpen.value = false },
                            )
                            DropdownMenuItem(
                                text = { Text("Ordenar por n\u00famero de canal") },
                                onClick = { vm.setSort(1); menuOpen.value = false },
                            )
                            DropdownMenuItem(
                                text = { Text("Ordenar por \u00faltimo visto") },
                                onClick = { vm.setSort(2); menuOpen.value = false },
                            )
                            // The menu is closed before the dialog is opened, so only one popup is
                            // on screen at a time.
                            DropdownMenuItem(
                                text = { Text("Ordenar manualmente\u2026") },
                                onClick = { menuOpen.value = false; sortOpen.value = true },
                            )
                            DropdownMenuItem(
                                text = { HideNamesLabel(vm)() },
                                onClick = ToggleHideNamesAction(vm, menuOpen),
                                leadingIcon = { HideNamesIcon(vm)() },
                            )
                        }
                    }
                }
                // Grilla de logos (1 o 2 columnas).
                if (shownChannels.isEmpty()) {
                    // This branch covers both a category with no channels and a channel query that
                    // matches nothing.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No se encontraron canales",
                            color = LionColors.TextDim, fontSize = 15.sp)
                    }
                } else {
                    // The column count comes straight from vm.gridColumns, which the top-bar
                    // toggle switches between 1 and 2.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(vm.gridColumns),
                        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                        contentPadding = PaddingValues(bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are addressed by index with no key, so when the filter changes,
                        // tiles are matched to channels by position. Each lambda re-reads
                        // shownChannels[i] for the current list.
                        items(shownChannels.size) { i ->
                            ChannelTile(
                                s = shownChannels[i],
                                // 1 columna: solo el logo; 2 columnas: logo + nombre, salvo con
                                // los nombres ocultos desde el menú.
                                hideName = vm.gridColumns == 1 || vm.hideNames,
                                fav = vm.favorites.contains(shownChannels[i].streamId),
                                onClick = { vm.openChannelFromGrid(shownChannels[i]) },
                            )
                        }
                    }
                }
            }
        }
    }
    // Diálogo de ordenamiento.
    if (sortOpen.value) {
        // Takes the current mode for display, a dismiss action, and a choice action that applies
        // the picked mode and closes the dialog.
        SortDialog(
            vm.sortMode,
            { sortOpen.value = false },
            { vm.setSort(it); sortOpen.value = false },
        )
    }
}

/** Fila de categoría con separador inferior; resaltada si está seleccionada. */
@Composable
fun CategoryRow(c: CatItem, selected: Boolean, background: Color = Color.Transparent, onClick: () -> Unit) {
    // The selected row always uses Teal, overriding any background passed in. The whole column,
    // divider included, is the click target.
    Column(Modifier.fillMaxWidth().background(if (selected) LionColors.Teal else background).clickable(onClick = onClick)) {
        // A fixed 46 dp height keeps every row the same size, so snapping in the drawer list steps
        // by whole rows.
        Row(Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(c.name, modifier = Modifier.weight(1f),
                color = if (selected) Color.White else Color(0xFFE6E6E6),
                fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A hairline divider under every row, including the last.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(LionColors.Divider))
    }
}

/** Tile de canal estilo OTT: logo izquierda + nombre, en tarjeta. */
@Composable
internal fun ChannelTile(s: LiveStream, hideName: Boolean, fav: Boolean, onClick: () -> Unit) {
    // One shape is shared by clip and border so the border follows the same rounded corners as the
    // clipped background.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp).clip(shape).background(Color(0x66303A46))
            .border(0.5.dp, Color(0x33FFFFFF), shape).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 70 dp logo box keeps names aligned across tiles whatever the image's aspect
        // ratio; Fit scales the logo inside it without cropping.
        Box(Modifier.width(70.dp).fillMaxHeight().clip(RoundedCornerShape(5.dp)).background(Color(0x55000000)),
            contentAlignment = Alignment.Center) {
            // Si no hay imagen (o falla) mostramos el logo de Lion TV,
            // así la grilla nunca queda con tarjetas vacías.
            var broken by remember(s.icon) { mutableStateOf(s.icon.isBlank()) }
            // broken starts true for a blank icon and flips to true when loading fails. It is
            // remembered per icon value, so a tile showing a different icon starts fresh.
            if (broken) LionLogo(28.dp, Modifier.alpha(0.55f))
            else AsyncImage(model = s.icon, contentDescription = s.name,
                modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit,
                onError = { broken = true })
        }
        // The name Text stays in the layout even when its text is empty, so its weight keeps the
        // favorite heart at the right edge in both views.
        Spacer(Modifier.width(12.dp))
        // Nombre (vacío en la vista de 1 columna).
        Text(if (hideName) "" else s.title, modifier = Modifier.weight(1f), color = Color.White,
            fontSize = 14.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Shown only for channels whose id is in vm.favorites. It has a null content description
        // because it is decorative.
        if (fav) Icon(
            Icons.Filled.Favorite, contentDescription = null, tint = Color(0xFFE53935),
            modifier = Modifier.padding(start = 6.dp).size(16.dp),
        )
    }
}

/**
 * Campo de texto sin caja: solo el texto (o la pista, si está vacío)
 * sobre el fondo.
 */
@Composable
fun PlainField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    // Single-line so Enter cannot add a line break. White text and cursor on the caller's own
    // background.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = true,
        readOnly = false,
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
        cursorBrush = SolidColor(Color.White),
        modifier = modifier,
        decorationBox = { inner ->
            Box {
                // The hint is drawn only while the value is empty. inner() comes after it in the
                // same Box, so the cursor appears on top of the hint.
                if (value.isEmpty()) Text(
                    hint,
                    color = Color(0xFFAAAAAA),
                    fontSize = 15.sp,
                )
                inner()
            }
        },
    )
}

/** Panel lateral de categorías con buscador. */
@Composable
fun CatalogCategoryDrawer(
    shownCats: List<CatItem>,
    selectedKey: String,
    catQuery: String,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The snap fling is built from the same state the LazyColumn uses, so flings come to rest on
    // item boundaries.
    val listState = rememberLazyListState()
    val flingBehavior = rememberSnapFlingBehavior(listState)
    // A fixed 250 dp width; the channel pane's weight takes the rest of the row.
    Column(Modifier.background(Color.Black).fillMaxHeight().width(250.dp)) {
                // Flecha "atrás" + logo + × (cerrar el panel).
                Box(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp)) {
                    // Calls the caller's back action, which navigates, unlike the close icon that
                    // only hides this panel.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás",
                        tint = Color.White,
                        modifier = Modifier.align(Alignment.CenterStart).size(36.dp)
                            .clickable(onClick = onBack).padding(2.dp),
                    )
                    // Centered independently of the two icons, so it stays in the middle however
                    // wide they are.
                    LionLogo(40.dp, Modifier.align(Alignment.Center))
                    Icon(
                        Icons.Filled.Close, contentDescription = "Cerrar",
                        tint = Color.White,
                        modifier = Modifier.align(Alignment.CenterEnd).size(36.dp)
                            .clickable(onClick = onClose).padding(2.dp),
                    )
                }
                // Buscador en una cajita redondeada.
                Row(
                    Modifier.padding(horizontal = 10.dp).fillMaxWidth().height(42.dp)
                        .background(Color(0xFF2A2A2A), RoundedCornerShape(21.dp))
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Search, contentDescription = null,
                        tint = Color(0xFFBBBBBB), modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    // Takes the remaining width of the rounded search box after the icon and
                    // spacer.
                    PlainField(catQuery, onQueryChange, "Buscar categorías", Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                // A hairline separating the header and search area from the scrolling list.
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(LionColors.Divider))
                // Al abrir el menú, posiciona la categoría seleccionada
                // ~2 filas debajo de la cima de la lista visible.
                // Runs once each time the drawer enters composition, using shownCats at that
                // moment. For example, if the selection is at index 5 the list scrolls to index 3,
                // leaving the selection as the third visible row. Index 0 to 2, or -1 when the
                // selection is not in the list, causes no scroll.
                LaunchedEffect(Unit) {
                    val idx = shownCats.indexOfFirst { it.key == selectedKey }
                    // Solo se baja la lista si la categoría está más allá
                    // de la tercera fila.
                    if (idx > 2) listState.scrollToItem(idx - 2)
                }
                // Al teclear en el buscador, vuelve la lista al top (arriba).
                LaunchedEffect(catQuery) {
                    // Runs again on every query change. A non-empty query jumps the list to the
                    // top, while clearing the query leaves the scroll position where it is.
                    if (catQuery.isNotEmpty()) listState.scrollToItem(0)
                }
                // Categorías de una por una (desplazamiento a saltos).
                LazyColumn(
                    state = listState,
                    flingBehavior = flingBehavior,
                    modifier = Modifier.fillMaxSize().clipToBounds(),
                ) {
                    // Rows are keyed by category key, so row state follows its category when
                    // filtering reorders the list. Keys must be unique, because LazyColumn rejects
                    // duplicate keys.
                    items(shownCats, key = { it.key }) { c ->
                        CategoryRow(c, selected = c.key == selectedKey,
                            onClick = { onSelect(c.key) })
                    }
                }
    }
}
