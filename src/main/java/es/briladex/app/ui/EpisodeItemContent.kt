/*
 * Builds one row per index from a fixed episode list, comparing each episode with the series'
 * current one both to mark the row and to decide whether a tap starts playback.
 */
package es.briladex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.briladex.app.AppViewModel
import es.briladex.app.SeriesCatalog
import es.briladex.app.data.Episode

/**
 * Composable de fila por índice: pinta el episodio y, al pulsarlo, lo reproduce
 * si no es el actual y cierra la lista.
 */
internal class EpisodeItemContent(
    private val items: List<Episode>,
    private val series: SeriesCatalog,
    private val vm: AppViewModel,
    private val close: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        // Comparison uses equals, so what counts as current depends on Episode's equality.
        EpisodeRow(ep, ep == series.episode, {
            if (ep != series.episode) vm.playEpisode(ep)
            // Runs even when the episode is already current, so every tap dismisses the list.
            close()
        })
    }
}
