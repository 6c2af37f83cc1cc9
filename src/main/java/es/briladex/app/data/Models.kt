package es.briladex.app.data

private val ADULT_REGEX = Regex("""❌|XXX|ADULT|PORN|\+18|EROTIC|HOT ?CLUB""", RegexOption.IGNORE_CASE)

// Palabras que se dejan siempre en mayúsculas
private val KEEP_UPPER = setOf(
    "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "24/7", "", "", ""
)

internal val movieYearSuffix = Regex("")

/** ¿Es un canal para adultos? Se decide por el nombre. */
fun looksAdult(name: String): Boolean =
    name.contains(ADULT_REGEX)
@JvmName("looksAdultExt")
fun String.looksAdult(): Boolean = looksAdult(this)

// Emojis, símbolos, selectores de variación y uniones ZWJ/keycap
private fun isSymbol(cp: Int): Boolean {
    val type = Character.getType(cp)
    return type == Character.OTHER_SYMBOL.toInt() ||
        type == Character.SURROGATE.toInt() ||
        cp in 0xFE00 until 0xFE10 ||
        cp == 0x200D ||
        cp == 0x20E3 ||
        cp in 0x1F000 until 0x1FB00
}

/**
 * Quita emojis y símbolos, y pasa cada palabra a "Capitalizar Palabra", salvo las siglas
 * conocidas, las palabras cortas con cifras y las cortas seguidas de "|".
 */
fun prettyCategory(raw: String): String {
    // Se recorre por puntos de código para no partir parejas sustitutas
    val noIcons = buildString {
        raw.codePoints().forEach { cp -> if (!isSymbol(cp)) appendCodePoint(cp) }
    }

    val words = Regex("").replace(noIcons, " ").trim().trim(*charArrayOf()).split(" ")
    val normalized = words.mapIndexed { index, w ->
        val upper = w.uppercase()
        // palabra corta con cifra: se deja en mayúsculas
        val hasDigit = w.any { it.isDigit() } && (w.length <= 4)
        val next = words.getOrNull(index + 1)

        if (upper in KEEP_UPPER || hasDigit || next == "|" && w.length <= 3) {
            upper
        } else {
            w.lowercase().split("-").joinToString("-") { part ->
                part.replaceFirstChar { it.titlecase() }
            }
        }
    }.joinToString(" ")

    return normalized.ifBlank { raw.trim() }
}
@JvmName("prettyCategoryExt")
fun String.prettyCategory(): String = prettyCategory(this)
