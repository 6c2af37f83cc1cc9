/*
 * Sort modes are integer indices into a selector.
 */
package es.briladex.app.data

/** Criterios de ordenacion (indice en el selector). */
object SortModes {
const val DEFAULT = 0; const val TOP_RATED = 1; const val AZ = 2; const val ZA = 3; const val RECENT = 4
/**
 * Each label's position matches its constant's value.
 */
val labels = listOf("Predeterminado", "Mejor Valoracion", "A-Z", "Z-A", "Añadidos recientemente")
}
