/*
 * Three update states, declared in order: OUTDATED, UPDATING, UPDATED.
 */
package es.briladex.app.data

enum class LiveStatus {
    OUTDATED,
    UPDATING,
    UPDATED,
}
