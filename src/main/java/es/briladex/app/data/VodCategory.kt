/*
 * A movie or series category from get_vod_categories / get_series_categories: its id and name.
 */
package es.briladex.app.data

data class VodCategory(val id: String, val name: String)
