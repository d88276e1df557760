/*
 * An IOException that carries a numeric status alongside its message.
 */
package cn.bravovan.classics.data

import java.io.IOException

class RemoteContentException(
    val status: Int,
    message: String,
) : IOException(message)
