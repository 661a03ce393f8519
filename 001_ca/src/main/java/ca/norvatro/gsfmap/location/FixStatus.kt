/*
 * The two states of a position: a fix is held, or none.
 */
package ca.norvatro.gsfmap.location

enum class FixStatus {
    Fix,
    NoFix
}
