/*
 * Returns a CatItem's key, fitting the key-function shape ItemKeyAt accepts.
 */
package es.briladex.app.ui

import es.briladex.app.data.CatItem
import kotlin.jvm.internal.Lambda

internal object CatKeySelector : Lambda<Any?>(1), (CatItem) -> Any? {
    override fun invoke(it: CatItem): Any? = it.key
}
