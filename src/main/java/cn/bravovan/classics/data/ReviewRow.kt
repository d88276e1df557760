/*
 * Serializable row pairing a review group key with its state as JSON text.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

@Serializable data class ReviewRow(val groupKey: String, val stateJson: String)
