/*
 * Turns a validated package manifest and practice settings into timed lists of practice events:
 * audio playback, silences for recitation, prompts and group ends. Playback time is the audio
 * length divided by speed, plus sentence gaps that are not scaled. Each silence is sized from that
 * same playback time through silenceMs, which also rejects settings out of range. group builds one
 * group's sequence according to the mode, passage builds a whole-text recall plan, and budget
 * picks a leading run of plans that fits a time limit.
 */
package cn.bravovan.classics.core

import kotlin.math.ceil
import kotlin.math.max

object RecitationPlanner {
    /**
     * Builds a whole-text plan from each sentence's full audio, ordered so the learner recites
     * from memory before hearing the passage played back.
     */
    fun passage(manifest: PackageManifest, settings: PracticeSettings, prompt: AudioAsset): GroupPlan {
        manifest.validate()
        val source = manifest.sentences.joinToString("") { it.text }
        val slices = manifest.sentences.map {
            AudioSlice(it.audio, 0, it.audio.durationMs, sentenceId = it.id)
        }
        val rawMs = slices.sumOf { it.toMs - it.fromMs }
        // One gap sits between each pair of adjacent sentences, so n sentences give n−1 gaps.
        val gapMs = manifest.sentenceGapMs * (slices.size - 1)
        val promptEvent = PracticeEvent(
            "__passage__",
            EventKind.PROMPT,
            "请回忆本篇全部内容",
            prompt.durationMs,
            listOf(AudioSlice(prompt, 0, prompt.durationMs, bundled = true))
        )
        val listenEvent = PracticeEvent(
            "__passage__",
            EventKind.AUDIO,
            source,
            ceil(rawMs / settings.speed).toLong() + gapMs,
            slices,
            gapMs = manifest.sentenceGapMs
        )
        val listenEnd = PracticeEvent(
            "__passage__", EventKind.GROUP_END, practiceMode = PracticeMode.PASSAGE
        )
        val silenceEvent = PracticeEvent(
            "__passage__",
            EventKind.SILENCE,
            source,
            silenceMs(
                ceil(gapMs * settings.speed).toLong() + rawMs,
                settings,
                manifest.sentences.sumOf { it.clauses.size }
            ),
            independentRecall = true
        )
        val events = listOf(promptEvent, silenceEvent, listenEvent, listenEnd)
        return GroupPlan("__passage__", events)
    }

    /**
     * Returns recall silence in whole seconds, as milliseconds, and throws
     * IllegalArgumentException when speed, factor, reference length or clause count is out of
     * range.
     */
    fun silenceMs(referenceMs: Long, settings: PracticeSettings, clauses: Int = 1): Long {
        require(
            settings.speed.isFinite() && settings.speed in 0.5..2.0 &&
                settings.factor.isFinite() && settings.factor in 0.5..3.0 &&
                referenceMs > 0 && clauses > 0
        )
        // A fixed length, when set, ignores the reference and grants that many seconds per clause;
        // e.g. 5 s and 3 clauses give 15000 ms.
        settings.fixedSeconds?.also {
            require(it in 3..30)
            return it * clauses * 1000L
        }
        // Otherwise the playback time in seconds is scaled by factor, two seconds are added and
        // the result is rounded up, with a floor of 3 s; e.g. 4000 ms at speed 1.0 and factor 1.5
        // gives 4 × 1.5 + 2 = 8, so 8000 ms.
        return max(
            3,
            ceil(referenceMs / 1000.0 / settings.speed * settings.factor + 2).toInt()
        ) * 1000L
    }

    fun group(
        manifest: PackageManifest,
        groupId: String,
        settings: PracticeSettings,
        mode: PracticeMode
    ): List<PracticeEvent> {
        manifest.validate()
        // Called only to check the settings before any event is built; the result is discarded.
        silenceMs(1, settings)
        // first throws NoSuchElementException if the group id or any listed sentence id is not in
        // the manifest.
        val group = manifest.groups.first { it.id == groupId }
        val sentences = group.sentenceIds.map { id -> manifest.sentences.first { it.id == id } }
        val events = mutableListOf<PracticeEvent>()
        // In learn mode each sentence is drilled clause by clause, then whole, then together with
        // all earlier sentences; sentence A with two clauses and B with one yield A1, A2, A, B1,
        // then A+B, each followed by a silence.
        if (mode == PracticeMode.LEARN) for ((index, sentence) in sentences.withIndex()) {
            for (clause in sentence.clauses) readAndSilence(
                manifest,
                settings,
                events,
                groupId,
                clause.text,
                listOf(AudioSlice(sentence.audio, clause.startMs, clause.endMs, sentenceId = sentence.id)),
                clauses = 1
            )
            // A one-clause sentence skips this step, since its single clause was just drilled.
            if (sentence.clauses.size > 1) {
                val boundarySlice = AudioSlice(
                    sentence.audio, 0, sentence.audio.durationMs, sentenceId = sentence.id
                )
                readAndSilence(
                    manifest,
                    settings,
                    events,
                    groupId,
                    sentence.text,
                    listOf(boundarySlice),
                    clauses = sentence.clauses.size
                )
            }
            if (index > 0) {
                val prefix = sentences.take(index + 1)
                val (text, slices) = groupSequence(prefix)
                readAndSilence(
                    manifest,
                    settings,
                    events,
                    groupId,
                    text,
                    slices,
                    clauses = prefix.sumOf { it.clauses.size }
                )
            }
        }
        val (text, slices) = groupSequence(sentences)

        // 非听读模式：先播整组提示音，再留出回忆的静默时间
        if (mode != PracticeMode.LISTEN) {
            events += PracticeEvent(
                groupId,
                EventKind.PROMPT,
                "请回忆这一组",
                group.prompt.durationMs,
                listOf(AudioSlice(group.prompt, 0, group.prompt.durationMs))
            )
            val rawMs = slices.sumOf { it.toMs - it.fromMs }
            // Uses the same scaling as readAndSilence, so the silence follows the group's playback
            // length.
            val totalMs = rawMs + ceil(manifest.sentenceGapMs * (slices.size - 1) * settings.speed).toLong()
            val silenceMs = silenceMs(
                totalMs,
                settings,
                sentences.sumOf { it.clauses.size }
            )
            events += PracticeEvent(groupId, EventKind.SILENCE, text, silenceMs, independentRecall = true)
        }
        // Every mode ends with the whole group played once, with no silence after it.
        readAndSilence(
            manifest,
            settings,
            events,
            groupId,
            text,
            slices,
            clauses = sentences.sumOf { it.clauses.size },
            withSilence = false
        )
        events += PracticeEvent(groupId, EventKind.GROUP_END, practiceMode = mode)
        return events
    }

    /**
     * Pairs the joined text of the sentences with one full-length slice per sentence, in order.
     */
    private fun groupSequence(sentences: List<Sentence>) = sentences.joinToString("") { it.text } to sentences.map {
            AudioSlice(it.audio, 0, it.audio.durationMs, sentenceId = it.id)
        }

    private fun readAndSilence(
        manifest: PackageManifest,
        settings: PracticeSettings,
        events: MutableList<PracticeEvent>,
        groupId: String,
        text: String,
        slices: List<AudioSlice>,
        clauses: Int,
        withSilence: Boolean = true
    ) {
        val rawMs = slices.sumOf { it.toMs - it.fromMs }
        // Appends an audio event timed as raw audio divided by speed plus the gaps, then
        // optionally a silence sized from that time through silenceMs.
        val gapMs = manifest.sentenceGapMs * (slices.size - 1)
        events += PracticeEvent(
            groupId,
            EventKind.AUDIO,
            text,
            ceil(rawMs / settings.speed).toLong() + gapMs,
            slices,
            gapMs = manifest.sentenceGapMs
        )
        if (withSilence) events += PracticeEvent(
            groupId,
            EventKind.SILENCE,
            text,
            silenceMs(
                rawMs + ceil(gapMs * settings.speed).toLong(),
                settings,
                clauses
            )
        )
    }

    /**
     * Takes groups in order until one no longer fits, without skipping ahead to smaller later
     * ones; e.g. a budget of 10000 with groups of 4000, 5000 and 3000 selects the first two and
     * stops.
     */
    fun budget(groups: List<GroupPlan>, budgetMs: Long): BudgetResult {
        require(budgetMs > 0)
        val selected = mutableListOf<GroupPlan>()
        var remaining = budgetMs
        for (group in groups) {
            require(group.durationMs > 0)
            // When even the first group exceeds the budget, its duration is returned with the
            // empty selection; otherwise that field is null.
            if (group.durationMs > remaining) return BudgetResult(
                selected,
                if (selected.isEmpty()) group.durationMs else null
            )
            selected += group
            remaining -= group.durationMs
        }
        return BudgetResult(selected)
    }
}
