/*
 * No-argument callback for a season tab: selects that season in the series catalog and, when the
 * episode list has scrolled past the tabs, brings the tabs back to the top so the new season's
 * episodes start right under them.
 */
package es.briladex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import es.briladex.app.SeriesCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeasonTabClickAction(
    private val listState: LazyListState,
    private val series: SeriesCatalog,
    private val season: Int,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        series.season = season
        // Item 0 is the series header and item 1 the sticky season tabs.
        scope.launch { if (listState.firstVisibleItemIndex > 1) listState.scrollToItem(1) }
    }
}
