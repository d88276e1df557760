/*
 * A blank request matches anything; otherwise the request, minus trailing slashes, must equal the
 * stored origin.
 */
package cn.bravovan.classics.core

object AudioOriginPolicy { fun mayUseInstalled(storedOrigin: String, requestedOrigin: String) = requestedOrigin.isBlank() || storedOrigin == requestedOrigin.trimEnd('/') }
