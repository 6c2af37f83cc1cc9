/*
 * Uses the episode id as the row key, so keys follow episodes, not their positions.
 */
package es.briladex.app.ui

import es.briladex.app.data.Episode

/** Key estable por episodio para LazyColumn. */
internal class EpisodeKeySelector : (Episode) -> Any {
    override fun invoke(episode: Episode): Any = episode.id
}
