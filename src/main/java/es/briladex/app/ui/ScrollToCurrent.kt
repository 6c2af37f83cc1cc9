/*
 * Scrolls a lazy list to the current stream's row.
 */
package es.briladex.app.ui

import androidx.compose.foundation.lazy.LazyListState

import es.briladex.app.data.LiveStream

// Lleva la lista hasta el canal actual; si no está en la lista, vuelve al inicio.
// suspend porque scrollToItem lo es.
internal suspend fun scrollToCurrent(
    shown: List<LiveStream>,
    state: LazyListState,
    current: LiveStream?,
) {
    // A null current matches nothing and gives -1, which the next line turns into 0.
    val index = shown.indexOfFirst { current != null && it.streamId == current.streamId }
    state.scrollToItem(if (index > 0) index else 0)
}
