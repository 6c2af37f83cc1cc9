/*
 * Adapts a per-episode content-type function to index lookup; an index outside items makes the
 * list throw.
 */
package es.briladex.app.ui

import es.briladex.app.data.Episode

/** Tipo de contenido del item en la posición dada. */
internal class ItemContentTypeAt(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
