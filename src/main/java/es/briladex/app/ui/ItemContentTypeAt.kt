/*
 * Index-based content-type lookup that reads items[i] and passes it to contentType, so an
 * out-of-range index throws. Generic over the item type, so it serves both CatItem and Episode
 * lists.
 */
package es.briladex.app.ui

/** Tipo de contenido del item en la posición dada. */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {

    public override fun invoke(i: Int): Any? = contentType(items[i])
}
