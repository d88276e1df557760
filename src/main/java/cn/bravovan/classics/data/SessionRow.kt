/*
 * Holds JSON text under an id that defaults to the "active" slot.
 */
package cn.bravovan.classics.data

data class SessionRow(val id: String = "active", val json: String)
