package es.briladex.app.data

/** Versión publicada de la app. */
data class AppRelease(val code: Int, val name: String, val sha256: String)
