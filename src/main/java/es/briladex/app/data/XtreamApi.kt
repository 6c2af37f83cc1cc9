package es.briladex.app.data

/** User-Agent común. */
const val USER_AGENT = "BrilaDex/1.0 (Linux; Android) ExoPlayer"
