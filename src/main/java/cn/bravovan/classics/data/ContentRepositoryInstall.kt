/*
 * Installs a validated manifest under root/packageId. Each asset that fails verify is fetched into
 * a .part file, verified, and renamed into place. The package row is saved only after that.
 */
package cn.bravovan.classics.data

import cn.bravovan.classics.core.AudioAsset
import cn.bravovan.classics.core.OfflineAudioPackage
import cn.bravovan.classics.core.PackageManifest
import java.io.File

suspend fun ContentRepository.installPackage(manifest: PackageManifest, origin: String, fetch: suspend (AudioAsset, File) -> Unit, textRevision: String?) {
    manifest.validate()
    val previous = dao.allPackages().firstOrNull { it.id == manifest.packageId }
    // An id already installed from a different origin is rejected.
    require(previous == null || previous.origin == origin) { "该音频包已来自另一书库，请先删除旧版" }
    val destination = File(root, manifest.packageId).also { it.mkdirs() }
    // The space check counts every asset plus 5,000,000 bytes, even assets already on disk.
    require(root.usableSpace > manifest.assets().sumOf { it.sizeBytes } + 5_000_000) { "手机存储空间不足" }
    // The final name only ever receives a file that passed verify.
    manifest.assets().forEach { asset -> val file = File(destination, asset.path); if (!verify(file, asset)) { val part = File(destination, "${asset.path}.part"); fetch(asset, part); require(verify(part, asset)) { asset.path }; require(part.renameTo(file)) { "无法保存音频文件" } } }
    val pack = OfflineAudioPackage.from(manifest, textRevision)
    // The row stores the serialized package, the install time and the origin.
    dao.savePackage(PackageRow(manifest.packageId, contentJson.encodeToString(OfflineAudioPackage.serializer(), pack), System.currentTimeMillis(), origin))
}
