/*
 * Shows a browsing screen for movies or, when series is true, for series: an optional category
 * drawer, a header with the title and a search box, and a grid of poster cards two rows tall.
 * Categories and items come from AppViewModel and are then filtered by two saved query strings,
 * one for categories and one for titles. Each card loads its year and poster lazily. All cards
 * share a two-permit semaphore and an LRU cache keyed by stream id, so a card that scrolls back
 * into view reuses the earlier result. The body shows one of four states: loading, error, empty or
 * grid.
 */
package es.briladex.app.ui

import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.briladex.app.AppViewModel
import es.briladex.app.data.LiveStatus
import es.briladex.app.data.VodStream
import kotlinx.coroutines.sync.Semaphore

@Composable
fun MovieListScreen(vm: AppViewModel, series: Boolean = false) {
    // Year badges are cached per title and fetched at most two at a time.
    val yearCache = remember { LruCache<Int, Pair<String, String>>(512) }
    // Every card's vodInfo lookup goes through this semaphore, so at most two run at once and the
    // other cards suspend until a permit is free.
    val yearRequests = remember { Semaphore(2) }
    val category = if (series) vm.series.category else vm.selectedVodCategory
    val catItems = if (series) {
        // With no remember keys, derivedStateOf recomputes only when state read inside the lambda
        // changes. The movie branch below uses explicit keys instead.
        remember { derivedStateOf { vm.series.rows(vm.showAdult) } }.value
    } else {
        // The movie category list is rebuilt only when the data version, the favorites or the
        // adult flag change.
        remember(vm.vodDataVersion, vm.vodFavorites, vm.showAdult) { vm.vodCategoryItems() }
    }
    val movies = if (series) {
        remember { derivedStateOf { vm.series.shows(vm.showAdult) } }.value
    } else {
        // The category is part of the key, so choosing another category rebuilds the stream list
        // for it.
        remember(category, vm.vodDataVersion, vm.vodFavorites, vm.showAdult) { vm.vodStreamsFor(category) }
    }
    // rememberSaveable keeps the drawer state and both queries across configuration changes.
    var drawerOpen by rememberSaveable { mutableStateOf(false) }
    var categoryQuery by rememberSaveable { mutableStateOf("") }
    var movieQuery by rememberSaveable { mutableStateOf("") }
    val visibleCategories = remember(catItems, categoryQuery) {
        val q = categoryQuery.trim()
        // After trimming, a blank query becomes the empty string, which every name contains, so
        // the full list is kept. For example, "  acc " becomes "acc" and matches "Acción" ignoring
        // case.
        catItems.filter { it.name.contains(q, ignoreCase = true) }
    }
    val visibleMovies = remember(movies, movieQuery) {
        val q = movieQuery.trim()
        // An empty query returns the same list instance, so code keyed on the list sees no change.
        if (q.isEmpty()) movies else movies.filter { it.name.contains(q, ignoreCase = true) }
    }
    val loading = if (series) vm.series.loading else vm.vodStatus == LiveStatus.UPDATING
    // Series report only a boolean error, which maps to a fixed message, while movies provide
    // their own nullable message.
    val errorText = if (series) (if (vm.series.error) "Error al cargar series" else null) else vm.vodError
    Row(Modifier.fillMaxSize().background(LionColors.Background), verticalAlignment = Alignment.Top) {
        if (drawerOpen) {
            // Choosing a category clears the title search so the new category starts unfiltered.
            // The drawer closes itself through its own callback.
            CatalogCategoryDrawer(
                visibleCategories,
                category,
                categoryQuery,
                { categoryQuery = it },
                { vm.back() },
                { drawerOpen = false },
                { key ->
                    movieQuery = ""
                    if (series) vm.series.category = key else vm.selectVodCategory(key)
                },
            )
        }

        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The menu icon only appears while the drawer is closed, so there is always a
                // single way to open it.
                if (!drawerOpen) {
                    Icon(
                        Icons.Filled.Menu,
                        "Categorías",
                        modifier = Modifier.size(40.dp).clickable { drawerOpen = true }.padding(6.dp),
                        tint = Color.White,
                    )
                }
                // The header uses the name of the category whose key matches the current one. When
                // none matches, for example before categories arrive, it falls back to a fixed
                // label.
                Text(
                    catItems.firstOrNull { it.key == category }?.name ?: if (series) "Series" else "Cine",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                CatalogSearchField(
                    value = movieQuery,
                    onChange = { movieQuery = it },
                    hint = if (series) "Buscar series" else "Buscar películas",
                    modifier = Modifier.weight(1.3f),
                )
            }
            // BoxWithConstraints supplies constraints.maxHeight, which sets the card row height
            // further down.
            BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 4.dp)) {
            // The full-screen spinner shows only when nothing can be listed. When items already
            // exist, a small corner spinner appears instead.
            if (loading && visibleMovies.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = LionColors.Accent)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            if (series) "Cargando series…" else "Cargando películas…",
                            color = Color.Gray,
                            fontSize = 14.sp,
                        )
                    }
                }
            } else if (!loading && errorText != null && visibleMovies.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            errorText,
                            color = Color.Gray,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        // Retry calls a different view-model method for series and for movies.
                        CircleButton(Icons.Filled.Refresh, onClick = LoadMoviesAction(series, vm))
                    }
                }
            } else if (visibleMovies.isEmpty()) {
                // The movie message tells an empty category apart from a search with no matches.
                // Series always get one message.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (series) "Sin series para esta selección" else if (movieQuery.isBlank()) "Sin películas en esta categoría" else "No se encontraron películas",
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // Two rows of cards fill the available height.
                val density = LocalDensity.current
                // Worked example: maxHeight 1000 px at density 2 minus 12 px of spacing gives 988,
                // halved to 494 px, or 247 dp. The floor of 2 px keeps the height at least 1 px on
                // tiny layouts.
                val rowHeight = with(density) {
                    ((constraints.maxHeight - 6.dp.roundToPx()).coerceAtLeast(2) / 2).toDp()
                }
                // The grid is recreated when the category or the search changes.
                key(category, movieQuery) {
                    // The minimum column width is the row height minus 23 dp, scaled by 2/3. A 247
                    // dp row gives (224 × 2/3) ≈ 149 dp, and the width never drops below 72 dp.
                    val adaptiveWidth = ((rowHeight - 23.dp) * (2f / 3f)).coerceAtLeast(72.dp)
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = adaptiveWidth),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        // One poster card per title; MovieGridContent fills a missing year or cover
                        // from vodInfo and opens the show or the movie detail.
                        content = MovieGridContent(visibleMovies, series, rowHeight, yearCache, yearRequests, vm),
                    )
                }
            }
            // During a refresh, existing items stay visible with a small spinner in the top-right
            // corner.
            if (loading && visibleMovies.isNotEmpty()) {
                CircularProgressIndicator(
                    Modifier.size(20.dp).align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp),
                    color = LionColors.Accent,
                    strokeWidth = 2.dp,
                )
            }
            }
        }
    }
}

/**
 * A clickable poster card with the artwork on top, an optional year badge in its bottom-right
 * corner, and a one-line title underneath. The caller's modifier sets the height, and the card
 * fills the width of its grid cell.
 */
@Composable
internal fun MoviePosterCard(
    stream: VodStream,
    year: String,
    poster: String?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .fillMaxWidth()
            .background(LionColors.Surface)
            .clickable(onClick = onClick),
    ) {
        Column(Modifier.fillMaxSize()) {
            // The artwork takes all the height that the title row leaves, because of weight(1f).
            Box(Modifier.fillMaxWidth().weight(1f)) {
                CatalogArtwork(
                    poster,
                    stream.displayTitle,
                    Modifier.fillMaxSize(),
                )
                // No badge appears while the year is still loading or when the item has none,
                // since both cases arrive as an empty string.
                if (year.isNotEmpty()) {
                    // The padding before the background forms a margin from the corner, and the
                    // padding after it forms the inner spacing of the badge.
                    Text(
                        year,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .background(
                                Color(0xE6192028),
                                RoundedCornerShape(5.dp),
                            )
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long titles are cut to one line with an ellipsis so every card keeps the same
                // height.
                Text(
                    stream.displayTitle,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * A stateless, 40 dp rounded search pill: the caller owns the text and receives every edit through
 * onChange, and the text field fills whatever width the search icon leaves.
 */
@Composable
fun CatalogSearchField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier,
) {
    Row(
        modifier
            .height(40.dp)
            .background(Color(0xFF2A2A2A), RoundedCornerShape(20.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = Color.LightGray)
        Spacer(Modifier.width(8.dp))
        PlainField(value, onChange, hint, Modifier.weight(1f))
    }
}
