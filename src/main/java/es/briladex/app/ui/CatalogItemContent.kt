/*
 * Draws row i of a lazy category list, highlights it when its key equals selectedKey, and routes
 * clicks through SelectCategoryAction to onSelect.
 */
package es.briladex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import es.briladex.app.data.CatItem

class CatalogItemContent(
    private val items: List<CatItem>,
    private val selectedKey: String,
    private val onSelect: (String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is past the end of items.
        val item = items[i]
        // Click handler is kept across recompositions while the callback and item stay the same
        val onClick = remember(onSelect, item) { SelectCategoryAction(onSelect, item) }
        CategoryRow(item, item.key == selectedKey, onClick = onClick)
    }
}
