/*
 * Index-based content-type lookup that reads items[i] and passes it to contentType, so an
 * out-of-range index throws.
 */
package es.briladex.app.ui

import es.briladex.app.data.CatItem
import kotlin.jvm.internal.Lambda

class ItemContentTypeAt(
    private val contentType: (CatItem) -> Any?,
    private val items: List<CatItem>
) : Lambda<Any?>(1), (Int) -> Any? {

    public override fun invoke(i: Int): Any? = contentType(items[i])
}
