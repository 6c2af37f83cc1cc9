/*
 * Maps an episode to its id, for use as an identity key.
 */
package es.briladex.app.ui

import es.briladex.app.data.Episode

private object EpisodeIdSelector : (Episode) -> Any? {
    override fun invoke(it: Episode): Any = it.id
}
