/*
 * No-argument callback that selects the captured show in the series catalog.
 */
package es.briladex.app.ui

import es.briladex.app.SeriesCatalog
import es.briladex.app.data.VodStream

internal class SelectSeriesAction(
    private val series: SeriesCatalog,
    private val show: VodStream,
) : () -> Unit {
    override fun invoke() {
        series.select(show)
    }
}
