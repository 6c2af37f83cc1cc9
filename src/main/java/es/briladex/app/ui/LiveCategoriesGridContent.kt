package es.briladex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import es.briladex.app.AppViewModel
import es.briladex.app.data.LiveStream

/**
 * Grid principal del explorador de Categorías.
 */
internal fun LiveCategoriesGridContent(
    shownStreams: List<LiveStream>,
    vm: AppViewModel,
): (LazyGridScope.() -> Unit) = {
            items(
                items = shownStreams,
                key = { it.streamId },
            ) { stream ->
                ChannelTile(
                    s = stream,
                    hideName = vm.hideNames,
                    fav = vm.favorites.contains(stream.streamId),
                    onClick = { vm.openChannelFromGrid(stream) },
                )
    }
}
