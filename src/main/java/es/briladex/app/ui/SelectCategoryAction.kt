/*
 * Click callback that passes the captured item's key to onSelect each time it runs.
 */
package es.briladex.app.ui

import es.briladex.app.data.CatItem

internal class SelectCategoryAction(
    private val onSelect: (String) -> Unit,
    private val item: CatItem
) : () -> Unit {

    public override fun invoke() {
        onSelect(item.key)
    }
}
