/*
 * Turns a list position into a key by applying key to items[index].
 */
package es.briladex.app.ui

private class ItemKeyFunction(
    private val key: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
