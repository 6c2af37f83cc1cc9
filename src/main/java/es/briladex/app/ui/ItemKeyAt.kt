/*
 * Turns a per-item key function into an index lookup, so an index outside items throws. Generic
 * over the item type, so it serves both CatItem and Episode lists.
 */
package es.briladex.app.ui

/** Key del item en la posición dada. */
class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {

    public override fun invoke(i: Int): Any? = key(items[i])
}
