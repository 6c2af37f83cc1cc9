/*
 * Adapts a per-episode key function to index lookup; the index must fall within items.
 */
package es.briladex.app.ui

import es.briladex.app.data.Episode

/** Key del item en la posición dada. */
internal class ItemKeyAt(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
