/*
 * Key function that ignores its argument and always returns null.
 */
package es.briladex.app.ui

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Any?>(1), (Any?) -> Any? {
    public override fun invoke(p0: Any?): Any? = null
}
