/*
 * No-argument callback that asks vm to play the episode captured at construction.
 */
package es.briladex.app.ui

import es.briladex.app.AppViewModel
import es.briladex.app.data.Episode

private class PlayEpisodeAction(
    private val vm: AppViewModel,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        vm.playEpisode(episode)
    }
}
