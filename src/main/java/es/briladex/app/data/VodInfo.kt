/*
 * Holds one VOD stream's metadata, runtime in minutes, rating and container extension.
 */
package es.briladex.app.data

data class VodInfo(val streamId: Int, val title: String, val icon: String, val director: String,
    val releaseDate: String, val durationMin: Int, val genre: String, val cast: String,
    val description: String, val rating: Float, val containerExtension: String)
