/*
 * Picks the endpoint to use from a stored value that may be null.
 */
package cn.bravovan.classics.core

/**
 * 云端入口规则：空值或旧地址回落到默认地址。
 */
object CloudEndpointPolicy {
    const val DEFAULT = "https://service.example"
    private const val OLD_WORKERS_DEV = "https://legacy-service.example"

    fun effective(stored: String?): String {
        // Trailing slashes are dropped so an old address ending in a slash still matches, and null
        // becomes empty.
        val trimmed = stored?.trim()?.trimEnd('/').orEmpty()
        if (trimmed.isBlank() || trimmed == OLD_WORKERS_DEV) return DEFAULT
        return trimmed
    }
}
