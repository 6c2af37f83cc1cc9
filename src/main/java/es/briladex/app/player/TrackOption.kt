package es.briladex.app.player

/** Opción de pista para los menús de vídeo/audio/subtítulos del reproductor. */
data class TrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean
)
