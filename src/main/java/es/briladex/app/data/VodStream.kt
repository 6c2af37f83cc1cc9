/*
 * Holds one video-on-demand catalogue entry and derives its display strings from the raw name. The
 * year comes from the catalogue when present, otherwise from the last movieYearSuffix match in the
 * name.
 */
package es.briladex.app.data

data class VodStream(
    val streamId: Int,
    val name: String,
    val icon: String,
    val categoryId: String,
    val added: Long,
    val rating: Float,
    val containerExtension: String = "",
    val isAdult: Boolean = false,
    /** Año del catálogo; "" si el listado no lo trae. */
    val catalogYear: String = ""
) {
    val title: String by lazy { prettyCategory(name) }

    /**
     * A getter, not a cached value, so the regex runs again on every access to year or
     * displayTitle.
     */
    private val yearMatch: MatchResult?
        get() = movieYearSuffix.findAll(name).lastOrNull()

    /** Año del título: el del catálogo si lo hay; si no, el que llevaba en el nombre. */
    val year: String
        get() =
            if (catalogYear.isNotBlank()) catalogYear
            else yearMatch?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }.orEmpty()

    /**
     * Nombre para mostrar: sin el sufijo del año.
     * Si tras limpiar queda vacío, recurre al título completo.
     */
    val displayTitle: String
        get() {
            // Cuts out exactly the matched range before prettyCategory runs. If nothing is left,
            // such as a name made only of the year suffix, it falls back to title.
            val m = yearMatch
            return if (m != null) prettyCategory(name.removeRange(m.range)).ifBlank { title }
            else title
        }
}
