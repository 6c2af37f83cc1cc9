/*
 * Holds one live stream entry; its title is the name cleaned by prettyCategory, computed on first
 * read and then kept.
 */
package es.briladex.app.data

data class LiveStream(
    val streamId: Int,
    val num: Int,
    val name: String,
    val icon: String,
    val categoryId: String,
    val epgChannelId: String,
    val added: Long,
    val isAdult: Boolean = false,
) {
    val title by lazy { prettyCategory(name) }
}
