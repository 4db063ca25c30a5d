/*
 * Home-screen entry for the monthly summary. From MonthlySummaryPref's stored summaries it picks
 * the one whose range ends last. It labels the card as new when that month is unread and shows up
 * to two lines of the summary text. Tapping opens that month through nav.openMonthlySummary. With
 * no summaries the card is not drawn.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.MonthlySummaryPref
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 首页的月度总结入口:最近一期的摘要,未读时标出;点开进总结页。 */
@Composable
internal fun MonthlySummaryEntry(nav: Nav, now: Long) {
    val scheme = s
    val dataVersion = Store.dataVersion
    // The lookup is cached on Store.dataVersion and now, so the list and read flag are re-read
    // only when one of those keys changes, not on every recomposition.
    val entry = remember(dataVersion, now) {
        // maxByOrNull gives null on an empty list, and the trailing ?: return then leaves the card
        // out.
        MonthlySummaryPref.listAll().maxByOrNull { it.range.end }?.let {
            MonthlySummaryHomeEntry(it.monthKey, it, MonthlySummaryPref.isRead(it.monthKey))
        }
    } ?: return
    Card(Modifier.pressRow { nav.openMonthlySummary(entry.monthKey) }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.s1)) {
                SectionTitle(entry.summary.periodLabel + " 总结" + if (entry.read) "" else " · 新")
                // The polished text is preferred, and ruleText is used only when polishedText is
                // null.
                Text(entry.summary.polishedText ?: entry.summary.ruleText, color = scheme.inkSecondary, fontSize = Type.sm, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            TallyIcon("chevron_right", scheme.inkTertiary, size = 16.dp)
        }
    }
}
