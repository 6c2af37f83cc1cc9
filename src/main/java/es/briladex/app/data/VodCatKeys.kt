/*
 * String keys for the VOD catalog's virtual categories: favourites, recent and all.
 */
package es.briladex.app.data

// Categorias virtuales del catalogo VOD.
object VodCatKeys {
const val FAV = "vod_fav"
const val RECENT = "vod_recent"
const val ALL = "vod_all"
}
