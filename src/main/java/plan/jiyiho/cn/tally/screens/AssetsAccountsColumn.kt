/*
 * Renders the account section of the assets screen: a header row with an eye toggle, a title and a
 * hint, then one row per active account. All data and callbacks come in through the constructor.
 * The shared MutableState holders for the hidden flag and the busy account id are read during
 * composition, so changes made elsewhere redraw the section. Editing works by setting
 * nav.accountForm, and archiving passes the account to askArchive.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// ═══════ 账户列表（点击行编辑，金额前置查看开关）═══════
internal class AssetsAccountsColumn(
    private val toggleAccounts: () -> Unit,
    private val accountsHidden: MutableState<Boolean>,
    private val activeAccounts: List<Account>,
    private val balances: Map<String, Long>,
    private val historyCount: HashMap<String, Int>,
    private val busyId: MutableState<String?>,
    private val nav: Nav,
    private val askArchive: (Account) -> Unit,
) {
    @Composable
    fun Show() {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label names the action a tap will take: while amounts are hidden it offers
                // to show them, otherwise to hide them.
                SectionEye(
                    hidden = accountsHidden.value,
                    label = I18n.translate(if (accountsHidden.value) "显示账户金额" else "隐藏账户金额"),
                    onToggle = toggleAccounts
                )
                // weight(1f) lets the title fill the leftover width, which pushes the hint text to
                // the row's end.
                SectionTitle("账户", Modifier.weight(1f))
                Text(
                    if (accountsHidden.value) "金额已隐藏" else "点击账户可编辑",
                    color = S.inkTertiary, fontSize = Type.xs
                )
            }
            // An account missing from balances or historyCount shows 0. A row is busy only when
            // busyId equals its id, and maskBalance follows the header's hidden flag.
            Column(
                Modifier.padding(top = Space.s3),
                verticalArrangement = Arrangement.spacedBy(Space.s3)
            ) {
                if (activeAccounts.isEmpty()) {
                    Muted("在用账户为空，已归档账户可在下方恢复。")
                } else activeAccounts.forEachIndexed { i, a ->
                    AccountRow(
                        a, balance = balances[a.id] ?: 0L, count = historyCount[a.id] ?: 0,
                        busy = busyId.value == a.id, archived = false, maskBalance = accountsHidden.value,
                        onEdit = { nav.accountForm = a },
                        onArchive = { askArchive(a) }
                    )
                    // Dividers go only between rows: with three accounts, indices 0 and 1 get one
                    // below and index 2 does not.
                    if (i != activeAccounts.lastIndex) Rule()
                }
            }
        }
    }
}
