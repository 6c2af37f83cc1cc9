/*
 * Holds the fallback server address that Prefs.server returns when no custom server applies.
 */
@file:JvmName("PrefsKt")

package es.briladex.app.data

const val DEFAULT_SERVER = "http://iptv-server.example:8080"
