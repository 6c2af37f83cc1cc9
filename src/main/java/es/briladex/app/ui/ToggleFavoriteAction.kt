/*
 * Wraps the series' toggleFavorite as a no-argument callback, forwarding exactly one call per
 * invocation.
 */
package es.briladex.app.ui

import es.briladex.app.SeriesCatalog

/** Alterna el favorito de la serie. */
internal class ToggleFavoriteAction(private val series: SeriesCatalog) : () -> Unit {
    override fun invoke() {
        series.toggleFavorite()
    }
}
