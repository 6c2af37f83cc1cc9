/*
 * Shows a series detail screen and an overlay episode picker, both reading the selected series,
 * season and episode from vm.series and starting playback through vm.playEpisode.
 * SeriesDetailScreen fills a lazy list with a header, sticky season tabs and the chosen season's
 * episode rows, next to the series artwork. EpisodeSidebar lists only the current season's
 * episodes over a dimmed backdrop and closes itself after a pick. Both reuse EpisodeRow, which
 * highlights the episode equal to s.episode, and both scroll once on entry so the selected episode
 * is in view.
 */
package es.briladex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.briladex.app.AppViewModel
import es.briladex.app.SeriesCatalog
import es.briladex.app.data.Episode
import es.briladex.app.data.SeriesDetails
import es.briladex.app.data.VodStream

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SeriesDetailScreen(vm: AppViewModel) {
    val s = vm.series
    // With no current series the composable returns early and draws nothing.
    val current = s.current ?: return
    val details = s.details
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // While details is null this is an empty map, so episodes is empty and the list shows
    // SeriesEmpty instead of tabs.
    val seasons = details?.seasons ?: emptyMap<Int, List<Episode>>()
    val episodes = seasons[s.season].orEmpty()
    val seasonListState = rememberLazyListState()

    // Keyed on both season and seasons, so the tab strip scrolls again when either changes. The
    // index is the season's position in the map's key order: keys [1, 2, 3] with season 2 scroll
    // to tab item 1. A season not in the map gives -1 and nothing scrolls.
    LaunchedEffect(s.season, seasons) {
        val index = seasons.keys.indexOf(s.season)
        if (index >= 0) {
            seasonListState.scrollToItem(index)
        }
    }

    // Runs on first composition and again when the details arrive, so the episodes are there. The
    // +2 skips the header item and the sticky tabs item, so the episode at index 3 scrolls to list
    // item 5.
    LaunchedEffect(details) {
        val episodeIndex = episodes.indexOf(s.episode)
        if (episodeIndex >= 0) {
            listState.scrollToItem(episodeIndex + 2)
        }
    }

    // Splits the width 68 to 32 between the list and the artwork, which uses the details cover
    // unless it is null or blank, else current.icon.
    Row(
        Modifier
            .fillMaxSize()
            .background(LionColors.Background)
    ) {
        /* ─── Columna izquierda: detalles + temporadas + episodios ─── */
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(0.68f)
                .fillMaxHeight(),
        ) {
            item {
                SeriesHeader(details, current, s, vm)
            }

            if (seasons.isNotEmpty()) {
                stickyHeader {
                    SeasonsStickyHeader(seasonListState, seasons, s, listState, scope)(this)
                }
                // Episode codes serve as keys, so they must be unique within a season, since
                // LazyColumn rejects duplicate keys.
                items(episodes, key = { it.code }) { episode ->
                    EpisodeRow(episode, episode == s.episode) {
                        vm.playEpisode(episode)
                    }
                }
            } else {
                item { SeriesEmpty(s, details, current) }
            }
        }

        /* ─── Columna derecha: cartel ocupando 100% alto, 32% ancho ─── */
        CatalogArtwork(
            coverUrl = details?.cover.takeUnless { it.isNullOrBlank() } ?: current.icon,
            title = current.displayTitle,
            modifier = Modifier
                .weight(0.32f)
                .fillMaxHeight()
                .background(Color(0xFF101920))
        )
    }
}

/**
 * Back arrow, title and year with the favourite heart, then the show's rating, genre, director,
 * cast and plot once its details have loaded.
 */
@Composable
private fun SeriesHeader(details: SeriesDetails?, current: VodStream, s: SeriesCatalog, vm: AppViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleButton(Icons.AutoMirrored.Filled.ArrowBack) { vm.back() }
            Spacer(Modifier.width(16.dp))
            Text(
                listOf(current.displayTitle, details?.year?.ifBlank { null } ?: current.year).filter { it.isNotBlank() }.joinToString("   "),
                Modifier.weight(1f), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            CircleButton(
                if (current.streamId in s.favorites) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                Modifier.semantics { contentDescription = "Favorito" },
                onClick = ToggleFavoriteAction(s),
            )
        }
        if (details != null) {
            Spacer(Modifier.height(8.dp))
            if (current.rating > 0f) MetaRow("Valoración", "★ ${"%.1f".format(current.rating)}")
            if (details.genre.isNotBlank()) MetaRow("Género", details.genre)
            if (details.director.isNotBlank()) MetaRow("Director", details.director)
            if (details.cast.isNotBlank()) MetaRow("Reparto", details.cast)
            if (details.plot.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(details.plot, color = Color.LightGray, fontSize = 14.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** Stands in for the tabs and episodes: a spinner while loading, an error with retry, or no episodes. */
@Composable
private fun SeriesEmpty(s: SeriesCatalog, details: SeriesDetails?, current: VodStream) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (s.detailError) {
            Text("Error al cargar la serie", color = Color.Gray, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
            // Retrying selects the same show again, which requests its details anew.
            CircleButton(Icons.Filled.Refresh, Modifier.semantics { contentDescription = "Reintentar" }, onClick = SelectSeriesAction(s, current))
        } else if (details == null) {
            CircularProgressIndicator(color = LionColors.Accent)
        } else {
            Text("Sin episodios", color = Color.Gray, fontSize = 14.sp)
        }
    }
}

@Composable
internal fun EpisodeRow(episode: Episode, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The outer padding lies outside the background, leaving gaps
    // between rows. The click area covers only the coloured part, and the inner padding insets the
    // text.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .background(
                if (selected) LionColors.Teal else LionColors.Surface,
                RoundedCornerShape(6.dp)
            )
            .clickable(onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "${episode.code} -",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
        Text(
            episode.shortTitle,
            color = Color.White,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/* ────────────────────────── Menu lateral de episodios
 * Se superpone sobre la pantalla de serie y se cierra al volver atrás
 * o al pulsar fuera. ─────────────────────────── */
@Composable
fun EpisodeSidebar(vm: AppViewModel, close: () -> Unit) {
    val s = vm.series
    // Same season lookup as the detail screen, empty until details are loaded.
    val episodes = s.details?.seasons?.get(s.season).orEmpty()
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        // coerceAtLeast(0) scrolls to the top when the current episode is not in this season's
        // list.
        listState.scrollToItem(episodes.indexOf(s.episode).coerceAtLeast(0))
    }

    // A back press closes the menu, just like the arrow button or a tap on the backdrop.
    BackHandler(onBack = close)

    // Fondo semitransparente: pulsar fuera cierra el menú
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = close)
    )

    Column(
        Modifier
            .fillMaxWidth(0.47f)
            .fillMaxHeight()
            .background(Color.Black)
            .padding(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleButton(Icons.AutoMirrored.Filled.ArrowBack, onClick = close)
            Text(
                "Temporada ${s.season}",
                modifier = Modifier.padding(start = 12.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
        LazyColumn(state = listState) {
            items(episodes, key = { it.code }) { episode ->
                EpisodeRow(episode, episode == s.episode) {
                    // Playback is requested before the overlay is dismissed.
                    vm.playEpisode(episode)
                    close()
                }
            }
        }
    }
}
