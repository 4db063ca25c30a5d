/*
 * Six LazyItemScope composables each render one item of the home screen list, mostly passing
 * fields of HomeComputed and Nav on to card composables. The example banner draws a warning-tinted
 * row whose button switches to the settings tab. The quick and recent items both begin an entry
 * through startEntry. The recent item reads and writes the caller's openSwipeId state, so which
 * row is swiped open is held outside this item.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// Banner shown while the sample ledger is active; the button leads to settings to clear it.
@Composable
internal fun LazyItemScope.readyHomeExampleItem(scheme: Scheme, nav: Nav) {
  // Border and fill share warningBg, so the outline does not stand out from the background.
  Row(
    Modifier.fillMaxWidth()
      .clip(RoundedCornerShape(Radius.tab))
      .background(scheme.warningBg)
      .border(1.dp, scheme.warningBg, RoundedCornerShape(Radius.tab))
      .padding(horizontal = Space.s3, vertical = Space.s2),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Space.s2),
  ) {
    TallyIcon("alert", color = scheme.warning, size = 16.dp)
    // weight(1f) gives the message all the width left after the icon and button, so long text
    // wraps instead of pushing the button out; line height is 1.5 times the font size.
    Text(
      "当前是示例账本，用于预览整体效果。",
      modifier = Modifier.weight(1f),
      color = scheme.inkSecondary,
      fontSize = Type.sm,
      lineHeight = (Type.sm.value * 1.5f).sp,
    )
    Button("清除示例", onClick = { nav.go(Nav.Tab.SETTINGS) }, tone = BtnTone.GHOST, height = 32.dp)
  }
}

@Composable
internal fun LazyItemScope.readyHomeMonthlySummaryItem(nav: Nav, now: Long) {
  MonthlySummaryEntry(nav, now)
}

@Composable
internal fun LazyItemScope.readyHomeMaintenanceItem(nav: Nav) {
  MaintenanceNoticeCard(nav)
}

@Composable
internal fun LazyItemScope.readyHomeAccountsItem(nav: Nav, data: HomeComputed) {
  AccountsCard(data.accountRows, data.balances, nav)
}

@Composable
internal fun LazyItemScope.readyHomeInstallmentItem(nav: Nav, data: HomeComputed) {
  // Categories are passed as a list built from the map's values, in the map's iteration order.
  InstallmentReminderCard(nav, data.reminders, data.categoryById.values.toList())
}

@Composable
internal fun LazyItemScope.readyHomeQuickItem(data: HomeComputed, nav: Nav) {
  // The kind that QuickCard reports is forwarded unchanged as the capture kind.
  QuickCard { kind -> startEntry(data, nav, kind) }
}

@Composable
internal fun LazyItemScope.readyHomeRecentItem(
  data: HomeComputed,
  nav: Nav,
  openSwipeId: MutableState<String?>,
  txnActions: TransactionActions,
) {
  // Passes the current open row id and a setter that stores the new id; the trailing lambda starts
  // an expense entry.
  RecentCard(
    data,
    nav,
    openSwipeId.value,
    { id -> openSwipeId.value = id },
    txnActions,
  ) { startEntry(data, nav, "expense") }
}
