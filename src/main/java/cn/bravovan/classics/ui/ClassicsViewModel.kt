/*
 * Bridges the UI to the app's database, preference store, cloud content service and playback
 * engine. Read-only state comes from DAO queries and stored preferences, while mutable flows hold
 * the message, the busy flag, the catalog and whichever chapter or text is open. Most actions go
 * through work, so a failed require reaches the user as its message text. Starting or resuming
 * practice resolves content, then records the same-chapter versions and the text revision, and
 * hands a SessionRequest to playback; openActiveSettings reads those recorded values later.
 * Restoring a backup needs inspectBackup first, to fill backupPreview.
 */
package cn.bravovan.classics.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.bravovan.classics.ClassicsApplication
import cn.bravovan.classics.core.AudioAsset
import cn.bravovan.classics.core.CloudEndpointPolicy
import cn.bravovan.classics.core.DailyPlanner
import cn.bravovan.classics.core.EventText
import cn.bravovan.classics.core.Grade
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import cn.bravovan.classics.core.RecitationPlanner
import cn.bravovan.classics.data.CloudChapter
import cn.bravovan.classics.data.CloudVoice
import cn.bravovan.classics.data.LearningBackup
import cn.bravovan.classics.data.ResolvedContent
import cn.bravovan.classics.data.contentJson
import cn.bravovan.classics.playback.CloudCheckpoint
import cn.bravovan.classics.playback.SessionRequest
import cn.bravovan.classics.playback.SettingsChange
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Declared at top level so the delegate gives one DataStore named "settings"; app.preferences
 * resolves through it because the application is a Context.
 */
internal val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "settings")

class ClassicsViewModel(application: Application) : AndroidViewModel(application) {
  // Fails with ClassCastException at construction unless the running Application is a
  // ClassicsApplication.
  internal val app = application as ClassicsApplication
  // Set by start and resumeSaved, then passed into the OpenedChapter that openActiveSettings
  // builds.
  private var activeTextRevision: String? = null
  // Decoded from the bundled asset on first use, then reused by estimate and by the planners in
  // start.
  private val passagePrompt by lazy {
    app.assets.open("common/recall.json").bufferedReader()
      .use { contentJson.decodeFromString<AudioAsset>(it.readText()) }
  }
  // Re-sorted whenever either the package rows or any stored preference changes. The shared flows
  // below stay collected for 5 seconds after the last subscriber leaves.
  val packages = app.database.dao().packages().combine(app.preferences.data) { entities, prefs ->
    sortedPackageManifests(entities, prefs)
  }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
  val attempts = app.database.dao().attempts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
  val reviews = ReviewStatesFlow(app.database.dao().reviews()).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
  val playback = app.playback.state
  // True while the DAO reports a saved session that resumeSaved can pick up.
  val canResume = app.database.dao().hasSession().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
  val revoked = app.revokedPackages
  // Shown by the UI until clearMessage; work, download and the init block all write it.
  val message = MutableStateFlow<String?>(null)
  val busy = MutableStateFlow(false)
  val catalog = MutableStateFlow<List<CloudChapter>>(emptyList())
  val catalogLoaded = MutableStateFlow(false)
  // opened and reading are exclusive: every open routine sets one and clears the other.
  val opened = MutableStateFlow<OpenedChapter?>(null)
  val reading = MutableStateFlow<OpenedText?>(null)
  // 播放期设置入口的同章版本列表
  private val activeOptions = MutableStateFlow<List<PackageManifest>>(emptyList())
  // Package id of the running download, or null; reset in the download's finally block.
  val downloading = MutableStateFlow<String?>(null)
  private var downloadJob: Job? = null
  val endpoint = EndpointFlow(app.preferences.data).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CloudEndpointPolicy.DEFAULT)
  val defaultSettings = SettingsFlow(app.preferences.data).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PracticeSettings())
  val backupPreview = MutableStateFlow<LearningBackup?>(null)

  // Runs once per ViewModel. The migration notice is cleared before its message is set, so it is
  // shown once. If library fails, catalogLoaded stays false; if only reconcile fails, the catalog
  // is kept but the offline message still appears.
  init {
    viewModelScope.launch {
      val dao = app.database.dao()
      dao.migrationNotice()?.let { dao.clearMigrationNotice(); message.value = "升级已清理旧版经文缓存；未完成的旧练习需重新开始当前组" }
      val endpoint = CloudEndpointPolicy.effective(app.preferences.data.first()[stringPreferencesKey("endpoint")])
      runCatching {
        catalog.value = app.content.library(endpoint); catalogLoaded.value = true; app.content.reconcile(endpoint)
      }.onFailure { message.value = "云端书库暂不可用；已下载音频仍可离线听背" }
    }
  }

  fun clearMessage() { message.value = null }
  // Rethrowing CancellationException keeps cancellation from being reported as an error; busy is
  // reset in finally on success, failure and cancellation alike.
  private fun work(block: suspend () -> Unit) = viewModelScope.launch {
    try { busy.value = true; block() }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) { message.value = error.message ?: "操作失败，请重试" }
    finally { busy.value = false }
  }

  // Reads the stored endpoint once; the policy also decides the value when nothing is stored.
  private suspend fun configuredEndpoint(): String =
    CloudEndpointPolicy.effective(app.preferences.data.first()[stringPreferencesKey("endpoint")])

  fun saveEndpoint(value: String) = work {
    // Blank and non-HTTPS values are refused; the effective endpoint is stored and loaded.
    SaveEndpointAction(value, this)()
  }
  // Same loading steps as init, but failures reach the user through work's message.
  fun refreshCatalog() = work {
    val endpoint = configuredEndpoint()
    catalog.value = app.content.library(endpoint); catalogLoaded.value = true; app.content.reconcile(endpoint)
    message.value = "已更新云端书库"
  }
  fun searchOnline(query: String) = work {
    val endpoint = configuredEndpoint()
    catalog.value = app.content.library(endpoint, query); catalogLoaded.value = true; app.content.reconcile(endpoint)
    message.value = "找到 ${catalog.value.size} 篇云端内容"
  }
  // Chapters with voices open the version picker online, and an empty manifest list fails with a
  // message; chapters without voices open their published text for reading.
  fun openCloud(chapter: CloudChapter) = work {
    val endpoint = configuredEndpoint()
    if (chapter.voices.isNotEmpty()) {
      val manifests = app.content.manifests(endpoint, chapter)
      require(manifests.isNotEmpty()) { "该篇章暂没有可用语音" }
      opened.value = OpenedChapter(manifests, true, endpoint, chapter.textRevision); reading.value = null
    } else {
      reading.value = OpenedText(chapter, app.content.publishedText(endpoint, chapter)); opened.value = null
    }
  }
  // Offline opening has no endpoint and no text revision.
  fun openOffline(manifest: PackageManifest) { opened.value = OpenedChapter(listOf(manifest), false, ""); reading.value = null }
  fun closeOpened() { opened.value = null; reading.value = null }
  // 播放期设置入口——同章版本 + 是否带正文
  fun openActiveSettings() {
    // The playing package comes first, followed by the other versions of its chapter; e.g.
    // activeOptions [A, B, C] in one chapter with B playing gives [B, A, C]. If B is absent from
    // activeOptions, the matching downloaded package is opened offline instead, or nothing happens
    // if none matches.
    val id = playback.value.packageId
    val active = activeOptions.value.firstOrNull { it.packageId == id }
    val options = active?.let { manifest ->
      listOf(manifest) + activeOptions.value.filter { it.packageId != id && it.chapterId == manifest.chapterId }
    }.orEmpty()
    if (options.isNotEmpty()) {
      opened.value = OpenedChapter(options, playback.value.textAvailable, endpoint.value, activeTextRevision)
      return
    }
    packages.value.firstOrNull { it.packageId == id }?.let(::openOffline)
  }

  fun download(item: CloudVoice, textRevision: String) {
    // Only one download runs at a time; a second request only sets a message.
    if (downloadJob?.isActive == true) { message.value = "已有下载任务，请先等待或取消"; return }
    downloadJob = viewModelScope.launch { try {
      downloading.value = item.packageId
      // Progress text from the content service is written straight into message.
      app.content.download(configuredEndpoint(), item.packageId, textRevision) { message.value = it }
      message.value = "音频已下载；离线听背时不显示经文原文"
    } catch (error: CancellationException) {
      message.value = "下载已暂停，重试时继续"
      // Rethrown after setting the message, so the job still ends cancelled.
      throw error
    } catch (error: Exception) { message.value = error.message ?: "下载失败" }
    finally { downloading.value = null } }
  }
  // Cancelling takes the CancellationException branch in download.
  fun cancelDownload() { downloadJob?.cancel() }
  fun remove(manifest: PackageManifest) = work {
    // Refused only when this exact package is the one in an active session.
    require(!(playback.value.packageId == manifest.packageId && playback.value.active)) { "请先结束当前练习" }
    app.content.remove(manifest.packageId); message.value = "已删除音频，学习记录保留"
  }

  // PASSAGE is costed as a single plan. Other modes sum the event durations of every group, and
  // MIXED is costed as LEARN; e.g. groups whose events are 1000+2000 ms and 3000 ms give 6000.
  fun estimate(manifest: PackageManifest, settings: PracticeSettings, mode: PracticeMode): Long {
    if (mode == PracticeMode.PASSAGE) return RecitationPlanner.passage(manifest, settings, passagePrompt).durationMs
    return manifest.groups.sumOf { group ->
      RecitationPlanner.group(manifest, group.id, settings, if (mode == PracticeMode.MIXED) PracticeMode.LEARN else mode).sumOf { it.durationMs }
    }
  }

  /**
   * @param online 为 true 时按 [selectedEndpoint] 解析云端内容；false 时使用本地已下载的内容。
   * @param selectedEndpoint [online] 为 true 时使用的书库地址。
   */
  fun start(
    manifest: PackageManifest, settings: PracticeSettings, mode: PracticeMode, minutes: Int,
    repeatAll: Boolean = false, online: Boolean = false, selectedEndpoint: String = "",
    options: List<PackageManifest> = emptyList(), selectedRevision: String? = null,
  ) = work {
    // Checked before any content is resolved or planned.
    require(!playback.value.active) { "请先结束当前练习，再开始新的练习" }
    require(!app.content.isRevoked(manifest.packageId)) { "此内容已撤回，请下载其他版本" }
    // 连网时按所选地址解析；离线时先在 IO 线程准备本地内容。
    val content = if (online) app.content.resolve(manifest.packageId, selectedEndpoint)
    else { withContext(Dispatchers.IO) { verifyAudioAssets(manifest) }; ResolvedContent(manifest, textAvailable = false, endpoint = app.content.offlineOrigin(manifest.packageId)) }
    // 听背预热（LISTEN）与整篇背诵（PASSAGE）不计入已练组。
    val replayKeys = attempts.value
      .filterNot { it.mode == "LISTEN" || it.mode == "PASSAGE" }
      .map { it.groupKey }.toSet()
    // Zero minutes means no limit and maps to Long.MAX_VALUE / 100 ms; otherwise e.g. 15 becomes
    // 900000 ms, computed in Long.
    val budget = DailyPlanner.plan(content.manifest, settings, mode, if (minutes == 0) Long.MAX_VALUE / 100 else minutes * 60_000L,
      reviews.value, replayKeys, LocalDate.now(), repeatAll, passagePrompt)
    // Set when the planner finds the first group does not fit; e.g. 390000 ms is shown as "6.5"
    // minutes.
    budget.requiredFirstGroupMs?.let { first -> throw IllegalArgumentException("第一组预计需要 ${"%.1f".format(first / 60_000.0)} 分钟，请选择持续练习或完成一组") }
    // 无新组也无到期复习时不启动空会话。
    require(budget.groups.isNotEmpty()) { "当前没有新组或到期复习，可勾选“重复已练内容”再次练习" }
    // The last package and its settings are saved before playback is asked to start.
    app.preferences.edit { it[stringPreferencesKey("last_package")] = content.manifest.packageId; StartSettingsEdit(content.manifest, settings)(it) }
    // With no options given, the list holds just the started manifest, so the settings entry has
    // at least that version.
    activeOptions.value = options.ifEmpty { listOf(content.manifest) }
    activeTextRevision = selectedRevision
    app.playback.start(app, SessionRequest(content.manifest, settings, mode, budget.groups.flatMap { it.events }, content.endpoint, content.textAvailable))
  }

  fun resumeSaved() = work {
    // An active session is simply resumed, and no checkpoint is read.
    if (playback.value.active) { command("RESUME"); return@work }
    val row = checkNotNull(app.database.dao().session()) { "没有未完成的练习" }
    val checkpoint = contentJson.decodeFromString<CloudCheckpoint>(row.json)
    // Only schema version 1 is accepted, and the index must address an event; e.g. with 5 events,
    // index 5 is rejected.
    require(checkpoint.schemaVersion == 1 && checkpoint.index in checkpoint.events.indices) { "练习检查点无效" }
    val content = app.content.resolve(checkpoint.packageId, checkpoint.sourceEndpoint)
    // Text is restored into the events only when the resolved content carries it.
    val restored = if (content.textAvailable) EventText.hydrate(checkpoint.events, content.manifest) else checkpoint.events
    val pending = checkpoint.pendingChange?.let {
      val pendingContent = app.content.resolve(it.packageId, checkpoint.sourceEndpoint)
      // A pending voice switch must match the session's text availability.
      require(pendingContent.textAvailable == content.textAvailable) { "请连接云端以继续切换语音" }
      SettingsChange(pendingContent.manifest, it.settings)
    }
    val request = SessionRequest(content.manifest, checkpoint.settings, checkpoint.mode, restored,
      content.endpoint, content.textAvailable, checkpoint.sessionId, checkpoint.index,
      checkpoint.hintedGroups, checkpoint.repeat, checkpoint.effectiveMs,
      checkpoint.groupEffectiveMs, pending)
    // 按检查点的 packageId 在云端书库中反查所属篇章，供设置入口列出同章版本；查不到时只保留当前版本。
    val chapter = if (content.textAvailable) runCatching { app.content.library(checkpoint.sourceEndpoint).firstOrNull { ch -> ch.voices.any { it.packageId == checkpoint.packageId } } }.getOrNull() else null
    // 优先用所属篇章的 revision，否则回退到本地离线包的 revision。
    activeTextRevision = chapter?.textRevision ?: app.content.offlinePackage(checkpoint.packageId)?.textRevision
    if (chapter != null) {
      // If fetching the chapter's manifests fails, only the current version is offered.
      val options = runCatching { app.content.manifests(checkpoint.sourceEndpoint, chapter) }.getOrElse { listOf(content.manifest) }
      activeOptions.value = options
    } else {
      activeOptions.value = listOf(content.manifest)
    }
    app.playback.start(app, request)
  }
  // Forwards the action string to playback; this class sends RESUME and SETTINGS.
  fun command(action: String) { app.playback.command(app, action) }
  fun changeSettings(manifest: PackageManifest, settings: PracticeSettings) = work {
    require(!app.content.isRevoked(manifest.packageId)) { "此版本已撤回" }
    // Offline sessions build content locally with no endpoint; text sessions resolve it again from
    // the configured endpoint.
    val prepared = if (!playback.value.textAvailable) ResolvedContent(manifest, false, "")
    else app.content.resolve(manifest.packageId, configuredEndpoint())
    // Stops a session with text from switching to a version without text, and the reverse.
    require(prepared.textAvailable == playback.value.textAvailable) { "请连接云端后再切换声音" }
    if (!prepared.textAvailable) withContext(Dispatchers.IO) {
      // An offline switch needs the package to be stored locally.
      require(app.content.offlinePackage(manifest.packageId) != null) { "切换本地语音前请先在线打开；根目录不会保存经文原文" }
    }
    // Settings are saved whether or not they can still apply to this session.
    app.preferences.edit { values -> StartSettingsEdit(manifest, settings)(values) }
    // 还有下一组时在下一组应用新设置，否则只保存供下次使用。
    if (playback.value.hasNextGroup) {
      // The change is stored before the SETTINGS command is sent.
      app.playback.settingsChange = SettingsChange(prepared.manifest, settings)
      command("SETTINGS")
      message.value = "将在下一组应用；按完整组继续，预计时长会相应变化"
    } else {
      message.value = "当前已是最后一组，节奏设置已保存供下次使用"
    }
  }
  fun rate(id: String, grade: Grade) = work {
    app.learning.rate(id, grade)
    message.value = "已更新复习安排"
  }
  fun export(uri: Uri) = work {
    val prefs = app.preferences.data.first()
    // Stored values are exported as strings; with nothing stored this gives the effective
    // endpoint, speed "1.0" and factor "1.5", and no fixed entry.
    val settings = mapOf("endpoint" to CloudEndpointPolicy.effective(prefs[stringPreferencesKey("endpoint")]),
      "speed" to (prefs[doublePreferencesKey("speed")] ?: 1.0).toString(),
      "factor" to (prefs[doublePreferencesKey("factor")] ?: 1.5).toString()).let { base ->
      prefs[intPreferencesKey("fixed")]?.let { base + ("fixed" to it.toString()) } ?: base
    }
    exportBackup(uri, settings)
    message.value = "备份已导出"
  }
  fun inspectBackup(uri: Uri) = work {
    // Reading happens on IO. If validateBackup throws, the previous preview stays and work shows
    // the error.
    val text = withContext(Dispatchers.IO) { readBackupText(uri) }
    backupPreview.value = app.learning.validateBackup(text)
  }
  // Learning records are restored before the backup's settings are written into preferences, and
  // the preview is cleared afterwards.
  fun restore() = work {
    require(!playback.value.active) { "请先结束当前练习" }
    backupPreview.value?.let {
      app.learning.restore(it)
      app.preferences.edit { values -> applyRestoredSettings(values, it) }
    }
    backupPreview.value = null
    message.value = "学习记录与设置已恢复"
  }
  fun dismissBackup() { backupPreview.value = null }
}
