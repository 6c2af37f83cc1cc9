/*
 * Plain Exception subtype that carries only a message string.
 */
package es.briladex.app.data

class AuthException(msg: String) : Exception(msg)
