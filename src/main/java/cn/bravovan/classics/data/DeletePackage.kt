/*
 * Deletes a package's database row, then its directory under root, and returns whether every file
 * was removed.
 */
package cn.bravovan.classics.data

import java.io.File

internal suspend fun ContentRepository.removePackage(id: String): Boolean {
    require(id.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")))
    dao.removePackage(id)
    return File(root, id).deleteRecursively()
}
