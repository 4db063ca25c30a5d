/*
 * Shows achievement progress in two places: a compact card that previews a few badges, and a full
 * screen that lists every achievement by group. Both build their data by calling
 * Store.achievements() and cache the result with the transactions, savings goals and savings
 * entries as keys. Tapping the card sets nav.achievements to true. The screen's back arrow and the
 * system back gesture both call nav.close(). Unlocked state switches each badge's icon, background
 * and text between violet colours and muted tertiary or paper colours.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Achievement
import plan.jiyiho.cn.tally.core.AchievementGroup
import plan.jiyiho.cn.tally.core.AchievementSummary
import plan.jiyiho.cn.tally.core.formatDate
import plan.jiyiho.cn.tally.core.progressText
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.CardNote
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.MorphText
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

@Composable
fun AchievementsCard(nav: Nav) {
  val scheme = s
  val transactions = Store.transactions
  val goals = Store.savingsGoals
  val savings = Store.savingsEntries
  // The summary is recomputed only when one of these three Store values changes by equality,
  // because Store.achievements() takes no arguments. A change to any other Store state leaves the
  // cached summary in place.
  val summary = remember(transactions, goals, savings) { Store.achievements() }
  // The lambda is remembered per nav, so the whole column (through pressRow) and the header pill
  // (through pressable) share one instance. Either tap sets nav.achievements.
  val open = remember(nav) { { nav.achievements = true } }

  Card {
    Column(
      modifier = Modifier.fillMaxWidth().pressRow(open),
      verticalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SectionTitle("成就")
        Spacer(Modifier.weight(1f))
        // This pill is pressable on its own, but it runs the same open action as the enclosing
        // column. Tapping it behaves the same as tapping anywhere on the card.
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(2.dp),
          modifier = Modifier.clip(RoundedCornerShape(Radius.pill))
            .pressable(open)
            .padding(horizontal = Space.s2, vertical = 2.dp),
        ) {
          Text("已解锁 ${summary.unlocked_count} / ${summary.total}", color = scheme.violetDeep, fontSize = Type.sm)
          TallyIcon("chevron_right", scheme.violetDeep, size = 14.dp)
        }
      }

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.Top,
      ) {
        // Each preview tile gets weight(1f), so the tiles split the row width equally. For
        // example, four previews each take a quarter of the width that remains after the Space.s2
        // gaps. The tile count is whatever summary.preview holds.
        summary.preview.forEach { achievement ->
          BadgeTile(achievement, Modifier.weight(1f))
        }
      }
    }
  }
}

@Composable
private fun BadgeTile(badge: Achievement, modifier: Modifier = Modifier) {
  val tokens = s
  Column(
    modifier = modifier,
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    IconTile(
      name = badge.icon,
      tint = if (badge.unlocked) tokens.violetDeep else tokens.inkTertiary,
      bg = if (badge.unlocked) tokens.violetBg else tokens.paper,
      iconSize = 20.dp,
      size = 44.dp,
    )
    // The title is capped at two 13sp lines and ellipsized, so a long title cannot stretch one
    // tile taller than its neighbours by more than a line.
    Text(
      badge.title,
      color = if (badge.unlocked) tokens.ink else tokens.inkTertiary,
      fontSize = 10.sp,
      textAlign = TextAlign.Center,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      lineHeight = 13.sp,
    )
  }
}

@Composable
fun AchievementsScreen(nav: Nav) {
  val tokens = s
  val transactions = Store.transactions
  val goals = Store.savingsGoals
  val savings = Store.savingsEntries
  val summary = remember(transactions, goals, savings) { Store.achievements() }

  // While this screen is composed, the system back gesture is intercepted and routed to
  // nav.close(), the same action as the chevron in the header.
  BackHandler { nav.close() }

  // Navigation-bar insets are applied to the outer column and status-bar insets only to the header
  // row. The scrolling area therefore sits between the two system bars.
  Column(Modifier.fillMaxSize().background(tokens.paper).navigationBarsPadding()) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .statusBarsPadding()
        .padding(horizontal = Space.s3, vertical = Space.s2),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
      Box(
        modifier = Modifier.clip(RoundedCornerShape(Radius.tab)).pressable({ nav.close() }),
        contentAlignment = Alignment.Center,
      ) {
        TallyIcon("chevron_left", tokens.ink, size = 22.dp)
      }
      Text(
        "成就",
        modifier = Modifier.weight(1f),
        color = tokens.ink,
        fontSize = Type.h2,
        fontWeight = FontWeight.W600,
        maxLines = 1,
      )
      Text(
        "${summary.unlocked_count} / ${summary.total}",
        color = tokens.violetDeep,
        fontSize = Type.sm,
        fontWeight = FontWeight.W600,
      )
    }

    // weight(1f) gives the scroll column all the height left below the header. Because
    // verticalScroll comes before the padding, the padding scrolls along with the cards.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = Space.s4)
        .padding(top = Space.s1, bottom = Space.s6),
      verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
      AchievementsSummaryCard(summary)
      // Groups appear in the order of summary.groups, and each card's rows come from
      // summary.group(group).
      summary.groups.forEach { group ->
        AchievementsGroupCard(group, summary.group(group))
      }
    }
  }
}

@Composable
private fun AchievementsSummaryCard(summary: plan.jiyiho.cn.tally.core.AchievementSummary) {
  val scheme = s
  // A zero total would make this division produce NaN, so that case is pinned to 0f. For example,
  // 3 unlocked out of 12 gives 0.25 for the bar. The large percent text uses summary.percent
  // instead and does not use this ratio.
  val ratio = if (summary.total == 0) 0f else summary.unlocked_count.toFloat() / summary.total.toFloat()
  Card {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("已解锁", color = scheme.inkSecondary, fontSize = Type.sm)
        Spacer(Modifier.weight(1f))
        Text("${summary.unlocked_count} / ${summary.total}", color = scheme.inkTertiary, fontSize = Type.sm)
      }
      MorphText(
        "${summary.percent}%",
        Modifier,
        scheme.ink,
        Type.display,
        18.sp,
        FontWeight.W600,
        Type.trackingDisplay.sp,
        (Type.display.value * 1.08f).sp,
      )
      ProgressTrack(ratio, Modifier.fillMaxWidth(), thickness = 10.dp)
      CardNote("继续记账会解锁更多。")
    }
  }
}

@Composable
private fun AchievementsGroupCard(group: AchievementGroup, rows: List<Achievement>) {
  Card {
    Column {
      SectionTitle(groupTitle(group))
      Spacer(Modifier.height(Space.s2))
      // A Rule is drawn before every row except the first, so n rows get n−1 dividers. An empty
      // list shows only the group title.
      rows.forEachIndexed { index, achievement ->
        if (index > 0) Rule()
        AchievementRow(achievement)
      }
    }
  }
}

@Composable
private fun AchievementRow(badge: Achievement) {
  val tokens = s
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = Space.s3),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconTile(
      name = badge.icon,
      tint = if (badge.unlocked) tokens.violetDeep else tokens.inkTertiary,
      bg = if (badge.unlocked) tokens.violetBg else tokens.paper,
      iconSize = 19.dp,
      size = 40.dp,
    )
    Spacer(Modifier.width(Space.s3))
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(
        badge.title,
        color = if (badge.unlocked) tokens.ink else tokens.inkSecondary,
        fontSize = Type.sm,
        fontWeight = FontWeight.W600,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // The description has no line limit, so a long description makes the row taller instead of
      // being cut off.
      Text(
        badge.description,
        color = tokens.inkTertiary,
        fontSize = Type.xs,
        lineHeight = Type.xs * 1.45f,
      )
      // The bar fill uses the violet colour once the badge is unlocked and the divider colour
      // before that.
      ProgressTrack(
        progress = badge.ratio,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        thickness = 4.dp,
        color = if (badge.unlocked) tokens.violet else tokens.divider,
      )
    }
    Spacer(Modifier.width(Space.s3))
    Column(horizontalAlignment = Alignment.End) {
      // unlocked_at is copied into a local value so that the null check smart-casts it to non-null
      // for formatDate.
      val unlockedAt = badge.unlocked_at
      // This choice depends on unlocked_at being present, not on the unlocked flag. A badge with
      // unlocked_at set shows the date even though its other styling follows badge.unlocked.
      if (unlockedAt != null) {
        Text("解锁", color = tokens.inkTertiary, fontSize = 10.sp)
        Text(formatDate(unlockedAt), color = tokens.violetDeep, fontSize = Type.xs, fontWeight = FontWeight.W600)
      } else {
        Text(badge.progressText(), color = tokens.inkTertiary, fontSize = Type.xs)
      }
    }
  }
}

/**
 * The when has no else branch, so it must cover every AchievementGroup constant. Adding a new
 * group makes this expression fail to compile until a title is added here.
 */
private fun groupTitle(group: AchievementGroup): String = when (group) {
  AchievementGroup.START -> "起步"
  AchievementGroup.HABIT -> "习惯"
  AchievementGroup.SAVINGS -> "攒钱"
  AchievementGroup.STEWARD -> "账本管理"
}
