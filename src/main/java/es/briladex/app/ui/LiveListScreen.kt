/*
 * Builds the live TV screen as two panes: a category-paged channel list on the left and the shared
 * player surface on the right, with an optional toast laid over both. The channel list comes from
 * vm.streamsFor for the selected category and is then narrowed by a local search query. Channel
 * taps go through ChannelList and a tap on the player through OpenPlayerAction. The header menu
 * opens the sort dialog, goes back to categories or refreshes the data, and sorting changes flow
 * back through vm.sortMode. ChannelRow draws one entry, and PlayerToast draws the pill shown while the
 * player has a message.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Menu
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import es.briladex.app.AppViewModel
import es.briladex.app.data.LiveStream

/**
 * Live screen: a compact channel list on the left (current channel
 * highlighted) and the player on the right.
 */
@Composable
fun LiveListScreen(vm: AppViewModel) {
    // Local UI state held with remember, so it is kept across recompositions but stays inside this
    // screen.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }

    // The list is rebuilt only when one of these keys changes, so anything streamsFor depends on
    // must be among them or the list goes stale.
    val streams = remember(vm.dataVersion, vm.selectedCategory, vm.sortMode, vm.favorites, vm.history) {
        vm.streamsFor(vm.selectedCategory)
    }
    // The filter is a case-insensitive substring match on name, though rows display title. A blank
    // or whitespace-only query keeps the full list, so "  " still shows every stream.
    val filtered = remember(streams, query) {
        if (query.isBlank()) streams else streams.filter { it.name.contains(query, true) }
    }
    // Read on each recomposition and used both to highlight a row and to pick the scroll target.
    val current = vm.currentStream

    LionBackground {
        Column(Modifier.fillMaxSize()) {
            SectionHeader(
                title = "Live",
                onBack = { vm.back() }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Search, "Buscar", tint = Color.White,
                        modifier = Modifier
                            .size(40.dp)
                            .clickable { searching = !searching; query = "" }
                            .padding(8.dp)
                    )
                    Box {
                        Icon(
                            Icons.Filled.Menu, "Menú", tint = Color.White,
                            modifier = Modifier
                                .size(40.dp)
                                .clickable { menu = true }
                                .padding(8.dp)
                        )
                        // Each item closes the menu first, so it never stays open over a dialog or
                        // a new page.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // This only raises showSort; the dialog itself is drawn at the end,
                            // outside LionBackground.
                            DropdownMenuItem(
                                text = { Text("Ordenar") },
                                onClick = { menu = false; showSort = true }
                            )
                            DropdownMenuItem(
                                text = { Text("Categorías") },
                                onClick = { menu = false; vm.back() }
                            )
                            DropdownMenuItem(
                                text = { Text("Actualizar") },
                                onClick = { menu = false; vm.updateLive() }
                            )
                        }
                    }
                }
            }

            Row(Modifier.fillMaxSize().padding(start = 14.dp, end = 20.dp, bottom = 8.dp)) {
                // ---- channel list ----
                Column(
                    Modifier
                        .weight(0.40f)
                        .fillMaxHeight()
                        .background(LionColors.Panel)
                ) {
                    Row(
                        Modifier.fillMaxWidth().height(48.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Steps to the previous category (ShiftCategoryPrevious). Because
                        // selectedCategory is a key of streams, the list recomputes and the scroll
                        // effect below runs again.
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Anterior", tint = Color.White,
                            modifier = Modifier
                                .size(44.dp)
                                .clickable(onClick = ShiftCategoryPrevious(vm))
                                .padding(6.dp)
                        )
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            if (searching) {
                                // The query survives a category change, so the same filter applies
                                // to the newly shown category.
                                PlainField(query, { query = it }, "Buscar canales", Modifier.fillMaxWidth())
                            } else {
                                Text(
                                    vm.categoryName(vm.selectedCategory),
                                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight, "Siguiente", tint = Color.White,
                            modifier = Modifier
                                .size(44.dp)
                                .clickable(onClick = ShiftCategoryNext(vm))
                                .padding(6.dp)
                        )
                    }

                    val listState = rememberLazyListState()
                    // Keyed only on selectedCategory, so it runs on first composition and on each
                    // category change, not when the query or the playing stream changes. A
                    // negative idx means the current stream is not in this list. An idx of 0 is
                    // already at the top, so only idx 5 and similar scroll, bringing that row to
                    // the top.
                    LaunchedEffect(vm.selectedCategory) {
                        val idx = filtered.indexOfFirst { it.streamId == current?.streamId }
                        if (idx > 0) listState.scrollToItem(idx)
                    }
                    // ChannelList keys rows by streamId; tapping the playing channel opens it full
                    // screen, another one plays it.
                    LazyColumn(Modifier.fillMaxSize(), state = listState, content = ChannelList(filtered, current, vm))
                }

                // Gap between the 0.40 and 0.60 weighted panes; the weights split the width left
                // after padding and this spacer.
                Spacer(Modifier.width(10.dp))

                // ---- player panel ----
                VideoSurface(
                    player = vm.player,
                    modifier = Modifier
                        .weight(0.60f)
                        .fillMaxHeight()
                        .background(Color.Black)
                        // Tapping the video opens the current stream full screen, and does
                        // nothing when no stream is current.
                        .clickable(onClick = OpenPlayerAction(current, vm))
                )
            }
        }

        // The toast appears only while vm.player.toast is non-null. The align call means
        // LionBackground's content runs in a BoxScope.
        vm.player.toast?.let {
            PlayerToast(
                text = it,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
            )
        }
    }

    // Choosing an option updates vm.sortMode, a key of streams, so the list reorders, and the
    // dialog closes. Dismissing just closes it.
    if (showSort) {
        SortDialog(
            current = vm.sortMode,
            onDismiss = { showSort = false },
            onSelect = { vm.setSort(it); showSort = false }
        )
    }
}

/**
 * One list entry: a teal background when selected and the whole column clickable. Under it are a
 * fixed icon box with a logo fallback, a one-line title, an optional favorite heart and an
 * indented divider.
 */
@Composable
fun ChannelRow(
    s: LiveStream,
    selected: Boolean,
    fav: Boolean,
    onClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (selected) LionColors.Teal else Color.Transparent)
            .clickable(onClick = onClick)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(46.dp)
                .padding(start = 8.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.width(52.dp).height(34.dp),
                contentAlignment = Alignment.Center
            ) {
                // Keyed on s.icon so a new URL resets the flag. A blank URL starts as failed, so
                // no load is tried and the faded logo shows at once. A load error flips the flag
                // and swaps the image for the logo.
                var failed by remember(s.icon) { mutableStateOf(s.icon.isBlank()) }
                if (failed) {
                    LionLogo(22.dp, Modifier.alpha(0.55f))
                } else {
                    AsyncImage(
                        model = s.icon,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        onError = { failed = true }
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // The title takes the remaining width through weight(1f), so a long title ellipsizes
            // before the heart instead of pushing it out.
            Text(
                s.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            if (fav) {
                Icon(
                    Icons.Filled.Favorite, null,
                    tint = Color(0xFFE53935), modifier = Modifier.size(14.dp)
                )
            }
        }
        // The divider starts at 70dp, which is 8dp row padding plus the 52dp icon box plus the
        // 10dp spacer, so it lines up under the title.
        Box(
            Modifier
                .padding(start = 70.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0x55FFFFFF))
        )
    }
}

/**
 * The caller's modifier is applied before the background, so padding passed in, like the 24dp
 * bottom offset, spaces the pill from outside and does not enlarge it.
 */
@Composable
fun PlayerToast(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .background(Color(0xFFEDEDED), RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LionLogo(size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.Black, fontSize = 13.sp)
    }
}
