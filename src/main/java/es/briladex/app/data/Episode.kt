/*
 * Holds an episode's numbering and title, deriving a zero-padded season/episode code and a title
 * without its marker.
 */
package es.briladex.app.data

data class Episode(
    val id: Int, val season: Int, val number: Int,
    val title: String, val extension: String,
) {
    /** Código compacto tipo "T01E03" */
    val code: String get() = "T${season.toString().padStart(2, '0')}E${number.toString().padStart(2, '0')}"
    /** Título sin el marcador de episodio. */
    val shortTitle: String get() {
        // Quita el marcador de episodio y los separadores que lo siguen.
        val m = episodeMarker.find(title)
        return if (m != null) {
            // Keeps only the text after the match; if nothing remains, falls back to "Episodio"
            // plus the number.
            title.substring(m.range.last + 1)
                .trimStart(' ', '-', '–', '—', ':', '|')
                .ifBlank { "Episodio $number" }
        } else {
            title
        }
    }
}
