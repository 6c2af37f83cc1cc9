/*
 * Returns a CatItem's key, fitting the key-function shape ItemKeyAt accepts.
 */
package es.briladex.app.ui

import es.briladex.app.data.CatItem

internal object CatKeySelector : (CatItem) -> Any? {
    override fun invoke(it: CatItem): Any? = it.key
}
