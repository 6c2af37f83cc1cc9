/*
 * Ignores its argument, so every item shares the same null content type.
 */
package es.briladex.app.ui

/** Tipo de contenido por item: siempre null. */
internal class ItemContentTypeNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
