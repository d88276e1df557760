/*
 * Describes an installed package: its audio JSON, install time, origin and revoked flag.
 */
package cn.bravovan.classics.data

data class PackageRow(
    val id: String,
    val audioJson: String,
    val installedAt: Long,
    val origin: String = "",
    val revoked: Boolean = false,
)
