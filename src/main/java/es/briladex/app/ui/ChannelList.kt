/*
 * Builds the lazy list's channel rows from the shown streams, marking the playing and favorite
 * ones and sending taps to the view model.
 */
package es.briladex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import es.briladex.app.AppViewModel
import es.briladex.app.Screen
import es.briladex.app.data.LiveStream

internal class ChannelList(
    private val shown: List<LiveStream>,
    private val current: LiveStream?,
    private val vm: AppViewModel,
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyColumn: LazyListScope): Unit {
        // Keying rows by streamId keeps each row's state with its stream when the list changes, so
        // streamIds in shown must be unique.
        lazyColumn.items(
            items = shown,
            key = { stream -> stream.streamId },
        ) { stream ->
            ChannelRow(
                s = stream,
                selected = stream.streamId == current?.streamId,
                fav = stream.streamId in vm.favorites,
                onClick = {
                    // Reproduciendo este canal → a pantalla completa. Otro → lo reproduce.
                    if (stream.streamId == current?.streamId) vm.navigate(Screen.Player)
                    else vm.play(stream)
                },
            )
        }
    }
}
