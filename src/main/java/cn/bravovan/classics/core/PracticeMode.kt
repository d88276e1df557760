/*
 * Five serializable practice modes, which kotlinx.serialization encodes by their constant names.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
enum class PracticeMode { LEARN, REVIEW, LISTEN, MIXED, PASSAGE }
