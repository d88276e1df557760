package cn.bravovan.classics.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

private fun asset(path: String, ms: Long) = AudioAsset(path, "a".repeat(64), 1000, ms)

private val manifest = PackageManifest(
    packageId = "p1", bookId = "b", bookTitle = "书", editionId = "e", editionTitle = "版", chapterId = "c",
    chapterTitle = "章", voiceId = "v", voiceName = "声", source = "x", sentenceGapMs = 300,
    sentences = listOf(
        Sentence("s1", "甲乙，丙丁。", asset("s1.mp3", 2000), listOf(Clause("s1c1", "甲乙，", 0, 1000), Clause("s1c2", "丙丁。", 1000, 2000))),
        Sentence("s2", "戊己。", asset("s2.mp3", 1000), listOf(Clause("s2c1", "戊己。", 0, 1000))),
        Sentence("s3", "庚辛。", asset("s3.mp3", 1000), listOf(Clause("s3c1", "庚辛。", 0, 1000))),
    ),
    groups = listOf(PracticeGroup("g1", listOf("s1", "s2"), asset("p.mp3", 500)), PracticeGroup("g2", listOf("s3"), asset("p.mp3", 500))),
)
private val prompt = AudioAsset("common/recall.mp3", "b".repeat(64), 10, 1200)
private val settings = PracticeSettings()
private val today = LocalDate.of(2026, 3, 5)

class CoreRulesTest {
    private fun refused(message: String, change: PackageManifest.() -> PackageManifest) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { manifest.change().validate() }.message)

    @Test fun manifestValidationRefusesEachBrokenRule() {
        manifest.validate()
        refused("内容标识格式无效") { copy(packageId = "-bad") }
        refused("不支持的内容包版本") { copy(schemaVersion = 2) }
        refused("短句未完整还原原文") { copy(sentences = sentences.map { it.copy(text = it.text + "。") }) }
        refused("短句音频边界无效") { copy(sentences = listOf(sentences[0].copy(audio = asset("s1.mp3", 1500))) + sentences.drop(1)) }
        refused("练习组须按原文顺序覆盖所有整句一次") { copy(groups = groups.reversed()) }
        refused("每组包含一至三个整句，且标识不能使用保留名称") { copy(groups = listOf(groups[0].copy(id = "__passage__"), groups[1])) }
        refused("音频路径必须为安全的 MP3 文件名") { copy(groups = groups.map { it.copy(prompt = it.prompt.copy(path = "../p.mp3")) }) }
        refused("同名音频信息冲突") { copy(groups = listOf(groups[0], groups[1].copy(prompt = asset("p.mp3", 600)))) }
    }

    @Test fun groupKeysFollowTheClauseTextAndOverrides() {
        val key = manifest.groupKey("g1")
        assertTrue(key.matches(Regex("[a-f0-9]{64}")))
        assertEquals(key, manifest.copy(voiceId = "other").groupKey("g1"))
        val edited = manifest.copy(sentences = listOf(manifest.sentences[0].copy(text = "甲乙，丙戊。", clauses = listOf(Clause("s1c1", "甲乙，", 0, 1000), Clause("s1c2", "丙戊。", 1000, 2000)))) + manifest.sentences.drop(1))
        assertNotEquals(key, edited.groupKey("g1"))
        assertEquals("f".repeat(64), manifest.copy(passageKeyOverride = "f".repeat(64)).groupKey("__passage__"))
        assertNotEquals(manifest.groupKey("__passage__"), key)
        assertThrows(NoSuchElementException::class.java) { manifest.groupKey("g9") }
    }

    @Test fun silenceFollowsTheFormulaTheFloorAndTheFixedPause() {
        assertEquals(11_000, RecitationPlanner.silenceMs(12_000, PracticeSettings(2.0, 1.5)))
        assertEquals(3_000, RecitationPlanner.silenceMs(100, PracticeSettings(1.0, 0.5)))
        assertEquals(15_000, RecitationPlanner.silenceMs(12_000, PracticeSettings(fixedSeconds = 5), clauses = 3))
        assertThrows(IllegalArgumentException::class.java) { RecitationPlanner.silenceMs(1000, PracticeSettings(speed = 3.0)) }
        assertThrows(IllegalArgumentException::class.java) { RecitationPlanner.silenceMs(1000, PracticeSettings(fixedSeconds = 2)) }
    }

    @Test fun groupPlansListenRecallAndCheckInOrder() {
        val learn = RecitationPlanner.group(manifest, "g1", settings, PracticeMode.LEARN)
        // Two clauses and the whole of s1, then s2, then s1+s2, each with a silence; prompt, recall, read-through.
        assertEquals(
            listOf("甲乙，", "", "丙丁。", "", "甲乙，丙丁。", "", "戊己。", "", "甲乙，丙丁。戊己。", "", "请回忆这一组", "甲乙，丙丁。戊己。", "甲乙，丙丁。戊己。", ""),
            learn.map { if (it.kind == EventKind.SILENCE && !it.independentRecall) "" else it.text },
        )
        assertEquals(3300, learn[8].durationMs)
        assertEquals(300, learn[8].gapMs)
        assertEquals(listOf("s1", "s2"), learn[8].slices.map { it.sentenceId })
        assertEquals(PracticeMode.LEARN, learn.last().practiceMode)
        val review = RecitationPlanner.group(manifest, "g1", settings, PracticeMode.REVIEW)
        assertEquals(listOf(EventKind.PROMPT, EventKind.SILENCE, EventKind.AUDIO, EventKind.GROUP_END), review.map { it.kind })
        assertTrue(review[1].independentRecall)
        val listen = RecitationPlanner.group(manifest, "g1", settings, PracticeMode.LISTEN)
        assertEquals(listOf(EventKind.AUDIO, EventKind.GROUP_END), listen.map { it.kind })
        // At double speed the audio takes half as long; the gap between sentences does not shrink.
        assertEquals(1800, RecitationPlanner.group(manifest, "g1", PracticeSettings(speed = 2.0), PracticeMode.LISTEN)[0].durationMs)
    }

    @Test fun passageRecallsBeforeListeningWithTheBundledPrompt() {
        val plan = RecitationPlanner.passage(manifest, settings, prompt)
        assertEquals(listOf(EventKind.PROMPT, EventKind.SILENCE, EventKind.AUDIO, EventKind.GROUP_END), plan.events.map { it.kind })
        assertTrue(plan.events[0].slices.single().bundled)
        assertEquals(4000 + 600, plan.events[2].durationMs)
        assertEquals(PracticeMode.PASSAGE, plan.events.last().practiceMode)
    }

    @Test fun budgetTakesGroupsInOrderUntilOneDoesNotFit() {
        val plans = listOf(GroupPlan("a", listOf(PracticeEvent("a", EventKind.GAP, durationMs = 100))), GroupPlan("b", listOf(PracticeEvent("b", EventKind.GAP, durationMs = 300))), GroupPlan("c", listOf(PracticeEvent("c", EventKind.GAP, durationMs = 50))))
        assertEquals(listOf("a", "b"), RecitationPlanner.budget(plans, 400).groups.map { it.groupId })
        assertEquals(listOf("a"), RecitationPlanner.budget(plans, 399).groups.map { it.groupId })
        assertEquals(300L, RecitationPlanner.budget(plans.drop(1), 200).requiredFirstGroupMs)
        assertNull(RecitationPlanner.budget(plans, 200).requiredFirstGroupMs)
    }

    @Test fun dailyPlanChoosesNewDueAndMixedGroups() {
        val day = Long.MAX_VALUE / 100
        val done = setOf(manifest.groupKey("g1"))
        assertEquals(listOf("g2"), DailyPlanner.plan(manifest, settings, PracticeMode.LEARN, day, emptyMap(), done, today).groups.map { it.groupId })
        assertEquals(listOf("g1", "g2"), DailyPlanner.plan(manifest, settings, PracticeMode.LEARN, day, emptyMap(), done, today, repeatAll = true).groups.map { it.groupId })
        val reviews = mapOf(manifest.groupKey("g2") to ReviewState(1, today.toString()), manifest.groupKey("g1") to ReviewState(1, today.plusDays(1).toString()))
        assertEquals(listOf("g2"), DailyPlanner.plan(manifest, settings, PracticeMode.REVIEW, day, reviews, done, today).groups.map { it.groupId })
        assertEquals(listOf("g1", "g2"), DailyPlanner.plan(manifest, settings, PracticeMode.MIXED, day, emptyMap(), emptySet(), today).groups.map { it.groupId })
        // MIXED reviews the due g2 first, then learns g1 (already completed groups are not relearned).
        val mixed = DailyPlanner.plan(manifest, settings, PracticeMode.MIXED, day, reviews, emptySet(), today)
        assertEquals(listOf("g2" to EventKind.PROMPT, "g1" to EventKind.AUDIO), mixed.groups.map { it.groupId to it.events.first().kind })
        assertThrows(IllegalArgumentException::class.java) { DailyPlanner.plan(manifest, settings, PracticeMode.PASSAGE, day, emptyMap(), emptySet(), today) }
        assertEquals(listOf("__passage__"), DailyPlanner.plan(manifest, settings, PracticeMode.PASSAGE, day, emptyMap(), emptySet(), today, passagePrompt = prompt).groups.map { it.groupId })
        val tight = DailyPlanner.plan(manifest, settings, PracticeMode.LEARN, 1000, emptyMap(), emptySet(), today)
        assertTrue(tight.groups.isEmpty() && tight.requiredFirstGroupMs!! > 1000)
    }

    @Test fun reviewScheduleFollowsGradesHintsAndSameDayRerating() {
        val first = ReviewScheduler.rate(null, Grade.FLUENT, hinted = false, today)
        assertEquals(ReviewState(1, today.plusDays(1).toString(), today.toString(), 0, Grade.FLUENT), first)
        val later = ReviewScheduler.rate(first, Grade.FLUENT, false, today.plusDays(1))
        assertEquals(2 to today.plusDays(4), later.level to later.due)
        assertEquals(Grade.HESITANT, ReviewScheduler.rate(null, Grade.FLUENT, hinted = true, today).dailyGrade)
        // Re-rating the same day keeps the worse grade and starts again from the day's baseline.
        val again = ReviewScheduler.rate(later, Grade.AGAIN, false, today.plusDays(1))
        assertEquals(0 to today.plusDays(2), again.level to again.due)
        assertEquals(Grade.AGAIN, ReviewScheduler.rate(again, Grade.FLUENT, false, today.plusDays(1)).dailyGrade)
        assertEquals(first, ReviewScheduler.rate(first, null, false, today.plusDays(9)))
        assertTrue(ReviewScheduler.canRate(today, today))
        assertFalse(ReviewScheduler.canRate(today.minusDays(1), today))
    }

    @Test fun cursorDropsStaleCompletionsAndSkipsToTheNextGroup() {
        val events = RecitationPlanner.group(manifest, "g1", settings, PracticeMode.REVIEW) + RecitationPlanner.group(manifest, "g2", settings, PracticeMode.REVIEW)
        val cursor = SessionCursor(events)
        assertFalse(cursor.complete(1))
        assertTrue(cursor.complete(0))
        cursor.advance(999_999)
        assertEquals(events[1].durationMs, cursor.elapsedMs)
        cursor.pause()
        cursor.advance(5)
        assertTrue(cursor.paused)
        assertTrue(cursor.nextGroup())
        assertEquals(4 to 0L, cursor.index to cursor.elapsedMs)
        assertFalse(cursor.nextGroup())
        assertEquals(events.size, cursor.index)
        assertThrows(IllegalArgumentException::class.java) { SessionCursor(events, events.size + 1) }
    }

    @Test fun redactedEventsHydrateBackFromTheManifest() {
        val events = RecitationPlanner.group(manifest, "g1", settings, PracticeMode.LEARN) + RecitationPlanner.passage(manifest, settings, prompt).events
        val redacted = EventText.redact(events)
        assertTrue(redacted.all { it.text.isEmpty() })
        assertEquals(events, EventText.hydrate(redacted, manifest))
        val other = manifest.copy(sentences = manifest.sentences.map { it.copy(audio = it.audio.copy(sha256 = "c".repeat(64))) })
        assertThrows(IllegalArgumentException::class.java) { EventText.hydrate(redacted.map { e -> e.copy(slices = e.slices.map { it.copy(sentenceId = null) }) }, other) }
        val shifted = redacted.map { e -> e.copy(slices = e.slices.map { it.copy(toMs = it.toMs - 1) }) }
        assertEquals("找不到短句音频边界", assertThrows(IllegalArgumentException::class.java) { EventText.hydrate(shifted, manifest) }.message)
    }

    @Test fun offlinePackageKeepsAudioAndProgressButNoText() {
        val offline = OfflineAudioPackage.from(manifest)
        val practice = offline.toPracticeManifest()
        assertEquals(listOf("··", "·", "·"), practice.sentences.map { it.text })
        assertEquals(manifest.groups.map { manifest.groupKey(it.id) }, practice.groups.map { practice.groupKey(it.id) })
        assertEquals(manifest.groupKey("__passage__"), practice.groupKey("__passage__"))
        assertEquals(manifest.assets(), practice.assets())
        assertEquals("a".repeat(64), OfflineAudioPackage.from(manifest, "a".repeat(64)).textRevision)
        assertThrows(IllegalArgumentException::class.java) { OfflineAudioPackage.from(manifest, "A".repeat(64)) }
        assertEquals("离线音频版本无效", assertThrows(IllegalArgumentException::class.java) { offline.copy(schemaVersion = 2).toPracticeManifest() }.message)
        assertEquals("小组复习标识无效", assertThrows(IllegalArgumentException::class.java) { offline.copy(groups = offline.groups.map { it.copy(progressKey = "x") }).toPracticeManifest() }.message)
    }

    @Test fun endpointAndOriginPolicies() {
        assertEquals(CloudEndpointPolicy.DEFAULT, CloudEndpointPolicy.effective(null))
        assertEquals(CloudEndpointPolicy.DEFAULT, CloudEndpointPolicy.effective(" https://legacy-service.example/ "))
        assertEquals("https://localhost:8443", CloudEndpointPolicy.effective("https://localhost:8443//"))
        assertTrue(AudioOriginPolicy.mayUseInstalled("https://a", ""))
        assertTrue(AudioOriginPolicy.mayUseInstalled("https://a", "https://a/"))
        assertFalse(AudioOriginPolicy.mayUseInstalled("https://a", "https://b"))
    }
}
