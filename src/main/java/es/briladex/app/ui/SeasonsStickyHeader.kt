/*
 * Draws a black header with a bold "Temporadas" label above a horizontally scrolling row of
 * season-number tabs. The tab row keeps its scroll position in tabs. Each tab builds a
 * SeasonTabClickAction from listState, series, its own season number and scope, so clicks are
 * handled elsewhere. The highlighted tab follows series.season, so it changes whenever that value
 * does. invoke takes a LazyItemScope, which matches the shape of lazy-list item content.
 */
package es.briladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.briladex.app.SeriesCatalog
import es.briladex.app.data.Episode
import kotlinx.coroutines.CoroutineScope

/**
 * tabs and listState are separate states: tabs scrolls only the season row, while listState and
 * scope are passed unchanged to every tab's click action.
 */
internal class SeasonsStickyHeader(
    private val tabs: LazyListState,
    private val seasons: Map<Int, List<Episode>>,
    private val series: SeriesCatalog,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(stickyHeaderScope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                Text(
                    "Temporadas",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                )
                LazyRow(
                    state = tabs,
                    contentPadding = PaddingValues(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black),
                ) {
                    // Tabs appear in the order the map iterates its keys. Copying the keys to a
                    // list lets items look up a season by position, e.g. keys {1, 2, 3} give index
                    // 2 → season 3.
                    val seasonNumbers = seasons.keys.toList()
                    // One tab per season; the current season is highlighted
                    items(seasonNumbers.size) { index ->
                        val season = seasonNumbers[index]
                        // Modifier order matters here: the rounded background and the clickable
                        // area are applied before the padding, so both cover the 14dp/8dp padding.
                        // For example, when series.season is 2, only tab "2" is Teal.
                        Text(
                            season.toString(),
                            color = Color.White,
                            modifier = Modifier
                                .background(
                                    if (season == series.season) LionColors.Teal else LionColors.Surface,
                                    RoundedCornerShape(6.dp),
                                )
                                .clickable(onClick = SeasonTabClickAction(listState, series, season, scope))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        )
    }
}
