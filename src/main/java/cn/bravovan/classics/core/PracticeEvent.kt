package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

/** 进度联动事件：可声明自身产生的音频切片。 */
@Serializable
data class PracticeEvent(
    val groupId: String,
    val kind: EventKind,
    val text: String = "",
    val durationMs: Long = 0L,
    val slices: List<AudioSlice> = emptyList(),
    // 独立默写标记，false=未自报。
    val independentRecall: Boolean = false,
    // 两次尝试之间的时间间隔（ms），0=无间隔/不适用。
    val gapMs: Long = 0L,
    val practiceMode: PracticeMode = PracticeMode.LEARN,
)
