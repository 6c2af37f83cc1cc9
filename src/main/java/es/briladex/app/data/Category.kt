/*
 * A live TV category from get_live_categories: its id and name.
 */
package es.briladex.app.data

data class Category(val id: String, val name: String)
