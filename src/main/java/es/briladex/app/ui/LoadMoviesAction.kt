/*
 * Runs one of two view-model loaders, picked by a flag fixed at construction.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel

/** Reloads the series list or the VOD list, depending on which screen is shown. */
internal class LoadMoviesAction(
    private val series: Boolean,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        // The same instance always reloads the same list.
        if (series) vm.series.load() else vm.loadVod()
    }
}
