/*
 * Key function that ignores its argument and always returns null.
 */
package es.briladex.app.ui

object NullItemKey : (Any?) -> Any? {
    public override fun invoke(item: Any?): Any? = null
}
