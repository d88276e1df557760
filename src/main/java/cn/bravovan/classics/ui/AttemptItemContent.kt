/*
 * Draws one practice attempt as a card in a lazy list, chosen by its index into items. The title
 * comes from the package manifest whose packageId matches the attempt. The mode and
 * ReviewScheduler.canRate decide the footer: a fixed note, or three grade buttons that call
 * model.rate with the attempt id.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.bravovan.classics.core.Grade
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.ReviewScheduler
import cn.bravovan.classics.data.AttemptRow
import java.time.LocalDate

/**
 * Implements the item-content function type directly, so an instance can stand in for an
 * itemContent lambda; index must lie within items or the lookup throws.
 */
class AttemptItemContent(
    private val items: List<AttemptRow>,
    private val packages: List<PackageManifest>,
    private val model: ClassicsViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val attempt = items[index]
        OutlinedCard {
            Column(Modifier.padding(14.dp)) {
                // This scans the list on every recomposition, and when no manifest matches, a
                // fixed fallback title is shown.
                val manifest = packages.firstOrNull { it.packageId == attempt.packageId }
                Text(
                    manifest?.let { "${it.bookTitle} · ${it.chapterTitle}" } ?: "已练习内容",
                    fontWeight = FontWeight.Bold
                )
                // finishedAt is epoch milliseconds shown in the device zone, so 5 March at 09:07
                // renders as 03-05 09:07, plus a suffix when hinted.
                Text(
                    java.time.Instant.ofEpochMilli(attempt.finishedAt)
                        .atZone(java.time.ZoneId.systemDefault())
                        .format(java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm")) +
                            if (attempt.hinted) " · 有提示" else "",
                    fontSize = 12.sp
                )
                // Integer division truncates, so 59999 ms shows as 59 seconds, and a zero or
                // negative duration hides the line.
                if (attempt.durationMs > 0) Text(
                    "有效练习 ${attempt.durationMs / 1000} 秒",
                    fontSize = 12.sp
                )
                // Mode checks come first, so listen and passage attempts never reach the date
                // check or the buttons.
                if (attempt.mode == "LISTEN") {
                    Text("连续听读 · 不计入背诵等级", fontSize = 12.sp)
                } else if (attempt.mode == "PASSAGE") {
                    Text("整篇回忆 · 单组熟练度保持", fontSize = 12.sp)
                } else if (!ReviewScheduler.canRate(
                        LocalDate.parse(attempt.localDay),
                        LocalDate.now()
                    )
                ) {
                    // localDay must be ISO yyyy-MM-dd, or LocalDate.parse throws during
                    // composition.
                    Text("历史练习 · 请重新练习后评价", fontSize = 12.sp)
                } else Row {
                    listOf(
                        Grade.FLUENT to "熟练",
                        Grade.HESITANT to "有点卡",
                        Grade.AGAIN to "还不熟"
                    ).forEach { (grade, label) ->
                        TextButton(
                            onClick = { model.rate(attempt.id, grade) },
                            content = { Text(label) })
                    }
                }
            }
        }
    }
}
