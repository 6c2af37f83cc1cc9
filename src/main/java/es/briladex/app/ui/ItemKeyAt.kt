/*
 * Turns a per-item key function into an index lookup, so an index outside items throws.
 */
package es.briladex.app.ui

import es.briladex.app.data.CatItem
import kotlin.jvm.internal.Lambda

class ItemKeyAt(
    private val key: (CatItem) -> Any?,
    private val items: List<CatItem>
) : Lambda<Any?>(1), (Int) -> Any? {

    public override fun invoke(i: Int): Any? = key(items[i])
}
