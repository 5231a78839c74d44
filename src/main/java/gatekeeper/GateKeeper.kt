/*
 * Immutable name-and-flag pair; equality and hashing compare both fields.
 */
package gatekeeper

data class GateKeeper(
    val name: String,
    val value: Boolean
)
