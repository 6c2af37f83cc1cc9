/*
 * Immutable value pairing a key and display name with a count.
 */
package es.briladex.app.data

data class CatItem(val key: String, val name: String, val count: Int)
