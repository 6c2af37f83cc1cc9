/*
 * Holds account status, expiry, trial flag and connection counts; the dates are nullable.
 */
package es.briladex.app.data

data class UserInfo(val username: String, val status: String, val expDate: Long?, val isTrial: Boolean, val activeCons: String, val createdAt: Long?, val maxConnections: String)
