/*
 * Renders the assets tab as one lazy list: a header with account counts, a net-worth card and a
 * savings card, the live accounts, and the archived accounts when there are any. AssetsScreen
 * reads Store's accounts, transactions and categories. From them it derives balances, live
 * transaction counts per account and the active/archived split, each cached by remember blocks
 * keyed on those lists, and hands the results to NetWorthCard and AccountRow. Archive and hard
 * delete first open a confirmation Modal through nav.ask, and restore runs right away. While an
 * archive runs, busyId holds the account id so that row shows progress and disables its buttons.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AccountRole
import plan.jiyiho.cn.tally.core.AccountType
import plan.jiyiho.cn.tally.core.CurrencyWorth
import plan.jiyiho.cn.tally.core.DeletionImpact
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.SimpleFinanceData
import plan.jiyiho.cn.tally.core.creditCardStatement
import plan.jiyiho.cn.tally.core.creditOutstandingTitle
import plan.jiyiho.cn.tally.core.creditDueText
import plan.jiyiho.cn.tally.core.netWorth
import plan.jiyiho.cn.tally.core.isLive
import plan.jiyiho.cn.tally.core.transactionAccountIds
import plan.jiyiho.cn.tally.core.accountTypeIcon
import plan.jiyiho.cn.tally.core.accountTypeLabel
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.CardNote
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.MorphText
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.rememberPageTopPadding
import plan.jiyiho.cn.tally.ui.rememberWideLayout
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * One SharedPreferences file holds both hide flags, under the two keys below, so the masking
 * choice survives restarts.
 */
private const val ASSETS_UI_PREFS = "tally_ui_state"
private const val HIDE_ACCOUNTS_KEY = "assets.hidden.accounts"
private const val HIDE_WORTH_KEY = "assets.hidden.worth"

/** 资产 tab：编排净资产、在用账户列表与已归档账户。 */
@Composable
fun AssetsScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val wide = rememberWideLayout()
    // Holds a single account id, so only the row whose id matches shows progress; starting a
    // second operation replaces the id, and whichever operation finishes first clears it.
    val busyId = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Keyed on context, so the preferences object is fetched again only when the context changes,
    // not on every recomposition.
    val uiPrefs = remember(context) { context.getSharedPreferences(ASSETS_UI_PREFS, android.content.Context.MODE_PRIVATE) }
    // The stored flag is read only for the initial value; after that the state changes only
    // through toggleWorth, which writes it back.
    var worthHidden by remember { mutableStateOf(uiPrefs.getBoolean(HIDE_WORTH_KEY, false)) }
    var accountsHidden by remember { mutableStateOf(uiPrefs.getBoolean(HIDE_ACCOUNTS_KEY, false)) }
    // Flips the state first and then persists the flipped value, so the stored flag always matches
    // what is on screen; apply() writes in the background and does not block the click.
    val toggleWorth = {
        worthHidden = !worthHidden
        uiPrefs.edit().putBoolean(HIDE_WORTH_KEY, worthHidden).apply()
    }
    val toggleAccounts = {
        accountsHidden = !accountsHidden
        uiPrefs.edit().putBoolean(HIDE_ACCOUNTS_KEY, accountsHidden).apply()
    }
    // These three lists serve as remember keys below; when one of them is replaced, the derived
    // values are computed again.
    val accounts = Store.accounts
    val transactions = Store.transactions
    val categories = Store.categories
    // Recomputed only when a key compares unequal to its previous value; the block reads Store
    // directly to build the finance snapshot passed to netWorth.
    val net = remember(accounts, transactions, categories) {
        netWorth(SimpleFinanceData(Store.accounts, Store.transactions, Store.categories))
    }
    // Maps account id to a balance in minor units; ids missing from the map are treated as 0
    // wherever the map is read below.
    val balances = net.balances
    // 每个账户关联的在用交易笔数。
    val historyCount = remember(transactions) {
        // Keyed only on transactions, so the counts go stale if a transaction's live status
        // changes without the list itself being replaced.
        val counts = HashMap<String, Int>()
        for (tx in Store.transactions) {
            // Non-live transactions are skipped, so they never add to any account's count.
            if (!isLive(tx)) continue
            // Every id returned for a transaction gets one count. If the first transaction returns
            // [A, B] and the second returns [A], the counts end as A=2 and B=1; an account with no
            // live transactions has no entry and reads as 0.
            for (id in transactionAccountIds(tx)) counts[id] = (counts[id] ?: 0) + 1
        }
        counts
    }
    // Splits the accounts by their archived flag while keeping Store order; every account lands in
    // exactly one of the two lists.
    val activeAccounts = remember(accounts) { Store.accounts.filterNot { it.archived } }
    val archivedAccounts = remember(accounts) { Store.accounts.filter { it.archived } }

    // Wrapped in remember(nav) so the same lambda instance goes to both add buttons on every
    // recomposition; it clears any account set for editing before it raises the new-account flag.
    val openNew = remember(nav) {
        { nav.accountForm = null; nav.accountNew = true }
    }

    // Unlike archive and delete, a restore asks for no confirmation; RestoreAccountAction gets
    // busyId so it can drive the row's progress state.
    fun restore(account: Account) {
        scope.launch { RestoreAccountAction(account, nav, busyId).run() }
    }

    // 归档前确认：说明归档不是删除，历史交易与既有统计数字保持不变，可在已归档中恢复。
    fun askArchive(account: Account) {
        // Type, balance and count are gathered when the dialog opens, so the dialog text shows the
        // values from that moment; a missing balance or count shows as 0.
        val type = AccountType.from(account.type)
        val balance = balances[account.id] ?: 0L
        val count = historyCount[account.id] ?: 0
        // needsAck makes the user tick the acknowledgement before confirming; cancelling goes
        // through ClearModalAction.
        nav.ask(
            Modal(
                title = "归档「${account.name}」",
                description = archiveDescription(
                    typeName = type.label,
                    currency = account.currency,
                    balanceText = Privacy.amount(balance, account.currency),
                    count = count,
                ),
                confirmLabel = "确认归档",
                needsAck = true,
                ackLabel = "我理解归档后它不再出现在记账选项里，也不再计入资产与净资产统计。",
                onCancel = ClearModalAction(nav),
                onConfirm = {
                    // The dialog closes at once; the row shows the progress.
                    nav.ask(null)
                    scope.launch {
                        // Set before the suspending write, so the row switches to its busy label
                        // and disables its buttons while the archive is in flight.
                        busyId.value = account.id
                        // asResult turns only Mutation.Failed into a failure, carrying its
                        // message; every other Mutation counts as success.
                        Store.archiveAccount(account.id, true).asResult()
                            .onSuccess {
                                // Both the success path and the failure path clear busyId, so the
                                // row is re-enabled whatever the outcome.
                                nav.say("账户已归档", ToastTone.SUCCESS)
                                busyId.value = null
                            }
                            .onFailure { e ->
                                nav.say("归档失败：${e.message ?: "未知原因"}", ToastTone.DANGER)
                                busyId.value = null
                            }
                    }
                },
            ),
        )
    }

    // 彻底删除前确认：先列出连带的账单、攒钱目标和转账对手账户的余额变化。
    fun askHardDelete(account: Account) {
        // The impact is computed once, when the dialog opens, and the same object goes to both the
        // description and HardDeleteAccountClick, so the counts shown are the counts confirmed.
        val impact = Store.deletionImpact(account.id)
        nav.ask(
            Modal(
                title = "彻底删除「${account.name}」",
                description = deletionDescription(account, impact),
                confirmLabel = when {
                    // The combined case is checked first, so two positive counts never fall
                    // through to a single-item label; with attachedCount 3 and savingsGoalCount 0
                    // the label reads "连账单一起删除".
                    impact.attachedCount > 0 && impact.savingsGoalCount > 0 -> "连账单和目标一起删除"
                    impact.attachedCount > 0 -> "连账单一起删除"
                    impact.savingsGoalCount > 0 -> "连目标一起删除"
                    else -> "确认删除账户"
                },
                danger = true,
                needsAck = true,
                ackLabel = if (impact.attachedCount > 0 && impact.savingsGoalCount > 0) {
                    "我理解：这个账户、它名下 ${impact.attachedCount} 笔账单和 ${impact.savingsGoalCount} 个攒钱目标会一起消失，应用内无法撤销。"
                } else if (impact.attachedCount > 0) {
                    "我理解：这个账户和它名下 ${impact.attachedCount} 笔账单会一起消失，应用内无法撤销。"
                } else if (impact.savingsGoalCount > 0) {
                    "我理解：这个账户和 ${impact.savingsGoalCount} 个攒钱目标会一起消失，应用内无法撤销。"
                } else {
                    "我理解：这个账户会从本机账本里抹掉，应用内无法撤销。"
                },
                onCancel = ClearModalAction(nav),
                onConfirm = HardDeleteAccountClick(scope, account, nav, impact, busyId),
            ),
        )
    }

    // Every section is one keyed item, so each section keeps its identity when sections before it
    // appear or disappear.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Space.s4),
        contentPadding = PaddingValues(
            top = rememberPageTopPadding(),
            bottom = Layout.pageBottomClearance,
        ),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        item(key = "head") {
            // With no accounts at all the headline invites adding one; with only archived accounts
            // it says so; otherwise the default line is shown.
            val headline = when {
                activeAccounts.isEmpty() && archivedAccounts.isEmpty() -> "还没有账户，先添加一个"
                activeAccounts.isEmpty() -> "只剩已归档账户"
                else -> "净资产和现金流看这里"
            }
            // With 2 active and 1 archived account this joins to "2 个可用 · 1 个已归档"; with no
            // accounts the list is empty and no muted line is drawn.
            val countParts = buildList {
                if (activeAccounts.isNotEmpty()) add("${activeAccounts.size} 个可用")
                if (archivedAccounts.isNotEmpty()) add("${archivedAccounts.size} 个已归档")
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    SectionTitle(headline)
                    if (countParts.isNotEmpty()) Muted(countParts.joinToString(" · "))
                }
                // The add button is always in the header, so the empty state below shows a second
                // one as well.
                Button("添加钱包 / 现金", openNew, tone = BtnTone.GHOST)
            }
        }

        // The empty card appears only when both lists are empty; an archived-only ledger still
        // gets the net-worth and account sections.
        if (activeAccounts.isEmpty() && archivedAccounts.isEmpty()) {
            item(key = "empty") {
                Card {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                        Muted("把常用账户先加进来，账本才有地方归类")
                        Button("添加钱包 / 现金", openNew, tone = BtnTone.GHOST)
                    }
                }
            }
        } else {
            // On wide layouts the two cards share one row with equal weights. This branch calls
            // SavingsShelfCard directly, while the narrow branch goes through SavingsShelfGate,
            // which hides the card when there is no active account.
            if (wide) {
                item(key = "top-wide") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s4),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // NetWorthCard takes no modifier parameter, so a weighted Box gives it its
                        // half of the row.
                        Box(Modifier.weight(1f)) {
                            NetWorthCard(net.single_currency, net.by_currency, net.mixed_currency, worthHidden, toggleWorth)
                        }
                        SavingsShelfCard(nav = nav, modifier = Modifier.weight(1f))
                    }
                }
            } else {
                item(key = "worth") { NetWorthCard(net.single_currency, net.by_currency, net.mixed_currency, worthHidden, toggleWorth) }

                item(key = "savings") { SavingsShelfGate(nav) }
            }

            // This section is emitted even when activeAccounts is empty, which leaves the title
            // and eye toggle with no rows beneath them.
            item(key = "accounts") {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SectionTitle("账户")
                        SectionEye(
                            hidden = accountsHidden,
                            label = I18n.translate(if (accountsHidden) "显示账户余额" else "隐藏账户余额"),
                            onToggle = toggleAccounts,
                        )
                    }
                    // Active rows pass accountsHidden as maskBalance; tapping a row sets that
                    // account for editing and clears the new-account flag.
                    activeAccounts.forEach { account ->
                        AccountRow(
                            account = account,
                            balance = balances[account.id] ?: 0L,
                            count = historyCount[account.id] ?: 0,
                            busy = busyId.value == account.id,
                            archived = false,
                            maskBalance = accountsHidden,
                            onEdit = { nav.accountForm = account; nav.accountNew = false },
                            onArchive = { askArchive(account) },
                        )
                    }
                }
            }

            // Archived rows pass no maskBalance, so their balances are shown in full whatever
            // accountsHidden says; the archive button restores them, and only these rows get a
            // delete action.
            if (archivedAccounts.isNotEmpty()) {
                item(key = "archived") {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                        SectionTitle("已归档")
                        archivedAccounts.forEach { account ->
                            AccountRow(
                                account = account,
                                balance = balances[account.id] ?: 0L,
                                count = historyCount[account.id] ?: 0,
                                busy = busyId.value == account.id,
                                archived = true,
                                onEdit = { nav.accountForm = account; nav.accountNew = false },
                                onArchive = { restore(account) },
                                onDelete = { askHardDelete(account) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 账户汇总卡：金额按币种分组，不做换币；单币种才显示一个确定总数。 */
@Composable
internal fun NetWorthCard(
    single: CurrencyWorth?,
    currencies: List<CurrencyWorth>,
    mixed: Boolean,
    hidden: Boolean,
    onToggleHidden: () -> Unit,
) {
    // One card with a title row holding the hide toggle, then one of three bodies, then an
    // optional mixed-currency note.
    Card {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionTitle("净资产")
                SectionEye(
                    hidden = hidden,
                    label = I18n.translate(if (hidden) "显示净资产" else "隐藏净资产"),
                    onToggle = onToggleHidden,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(Space.s4),
                modifier = Modifier.padding(top = Space.s3),
            ) {
                // Branch order matters: a single-currency total wins, then per-currency rows, and
                // only when both are absent does the explanatory note appear.
                when {
                    single != null -> {
                        MorphText(
                            balanceText(single.net_worth_minor, single.currency, hidden),
                            color = if (!hidden && single.net_worth_minor < 0L) s.expense else s.ink,
                            fontSize = Type.display,
                            minFontSize = 18.sp,
                            fontWeight = FontWeight.W600,
                            letterSpacing = Type.trackingDisplay.sp,
                            lineHeight = (Type.display.value * 1.08f).sp,
                        )
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Rule()
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = Space.s3),
                                horizontalArrangement = Arrangement.spacedBy(Space.s3),
                                verticalAlignment = Alignment.Top,
                            ) {
                                WorthCell("总资产", balanceText(single.total_assets_minor, single.currency, hidden), Modifier.weight(1f))
                                WorthCell("总负债", balanceText(single.total_liabilities_minor, single.currency, hidden), Modifier.weight(1f))
                                // The net worth also appears in the smaller cells, next to assets
                                // and liabilities, so the three parts can be read side by side.
                                WorthCell("净资产", balanceText(single.net_worth_minor, single.currency, hidden), Modifier.weight(1f))
                            }
                        }
                    }
                    // Each currency gets its own row and no amounts are converted or added across
                    // currencies.
                    currencies.isNotEmpty() -> Column(modifier = Modifier.fillMaxWidth()) {
                        currencies.forEachIndexed { index, row ->
                            CurrencyRow(row, hidden)
                            // Rules go only between rows: three currencies give two rules and one
                            // currency gives none.
                            if (index != currencies.lastIndex) Rule()
                        }
                    }
                    else -> Muted("没有纳入统计的账户。在用账户里勾选「纳入净资产统计」后，这里才会出现数字。")
                }

                // The note depends only on the mixed flag, not on which body was drawn above, so
                // it can show under any of the three.
                if (mixed) CardNote("账本含多种币种：按币种分列展示，不做汇率折算，也不相加。")
            }
        }
    }
}

/** 标题旁的显示/隐藏切换按钮。 */
@Composable
internal fun SectionEye(hidden: Boolean, label: String, onToggle: () -> Unit) {
    // The colour scheme is read once so the background and the tint use the same scheme.
    val scheme = s
    // Clip comes before background, so the violet fill is drawn as a circle when hidden; the
    // semantics label gives the icon-only control a spoken description.
    Box(
        modifier = Modifier
            .size(28.dp)
            .pressable(onToggle)
            .clip(CircleShape)
            .background(if (hidden) scheme.violetBg else Color.Transparent)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon and its tint flip together with the hidden flag, so the control shows the
        // current state rather than the action.
        TallyIcon(
            name = if (hidden) "eye_off" else "eye",
            color = if (hidden) scheme.violet else scheme.inkTertiary,
            size = 17.dp,
        )
    }
}

/** 净资产三分量之一：标签 + 数字。 */
@Composable
private fun WorthCell(label: String, value: String, modifier: Modifier = Modifier) {
    // Label above value, tightly spaced; the weight passed in by the caller gives each cell an
    // equal share of the row.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = modifier) {
        Text(label, color = s.inkSecondary, fontSize = Type.sm)
        MorphText(
            value,
            color = s.ink,
            fontSize = Type.body,
            minFontSize = 10.sp,
            fontWeight = FontWeight.W600,
        )
    }
}

/**
 * When hidden, only the currency reaches Privacy.hide, so the amount never enters the masked text.
 * The dialog texts and the savings card call Privacy.amount directly and are not affected by the
 * hide flags.
 */
private fun balanceText(minor: Long, currency: String, hidden: Boolean): String =
    if (hidden) Privacy.hide(currency) else Privacy.amount(minor, currency)

@Composable
private fun CurrencyRow(row: CurrencyWorth, hidden: Boolean) {
    // Currency badge on the left, assets and liabilities stacked in the middle, net worth on the
    // right; unlike the single-currency view, a negative net worth here keeps the ordinary ink
    // colour.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(Radius.xs))
                .background(s.violetBg)
                .padding(horizontal = Space.s2, vertical = 2.dp),
        ) {
            Text(row.currency, color = s.violetDeep, fontSize = Type.sm)
        }
        // The middle column takes the leftover width, so the badge and the net-worth figure keep
        // their natural size.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text("总资产 ${balanceText(row.total_assets_minor, row.currency, hidden)}", color = s.inkSecondary, fontSize = Type.sm)
            Text("总负债 ${balanceText(row.total_liabilities_minor, row.currency, hidden)}", color = s.inkSecondary, fontSize = Type.sm)
        }
        MorphText(
            balanceText(row.net_worth_minor, row.currency, hidden),
            color = s.ink,
            fontSize = Type.h2,
            minFontSize = 11.sp,
            fontWeight = FontWeight.W600,
        )
    }
}

@Composable
internal fun AccountRow(
    account: Account,
    balance: Long,
    count: Int,
    busy: Boolean,
    archived: Boolean,
    maskBalance: Boolean = false,
    onEdit: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit = {},
) {
    // Archived rows always show the archived pill in place of the statistics note.
    val note = if (archived) "已归档" else statsNoteOf(account)
    // Tag ids with no matching tag are dropped by mapNotNull, and the names keep the order of
    // tag_ids; each id is found by a linear search over Store.tags.
    val tagNames = remember(account.tag_ids, Store.tags) {
        account.tag_ids.mapNotNull { tagId -> Store.tags.firstOrNull { it.id == tagId }?.name }
    }
    // 交易、数据版本或账单日变动时重算信用卡账单摘要。
    val statement = remember(
        Store.transactions,
        Store.dataVersion,
        account.id,
        account.billing_day,
        account.repayment_day,
    ) {
        // The current time is read only when this block runs, and it runs again only when a key
        // changes, not as time passes; a null result hides the statement line below.
        creditCardStatement(account, Store.transactions, System.currentTimeMillis())
    }
    // Masking and archiving are checked before the sign, so a hidden or archived negative balance
    // is drawn grey rather than in the expense colour.
    val amountColor = when {
        maskBalance || archived -> s.inkSecondary
        balance < 0L -> s.expense
        else -> s.ink
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row is the edit target; the action buttons sit outside it, so tapping
        // them does not also open the edit form.
        Row(
            modifier = Modifier
                .weight(1f)
                .pressRow(onEdit)
                .padding(vertical = Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Archived accounts get a muted tint and background so they read as inactive next to
            // live rows.
            if (archived) {
                IconTile(accountTypeIcon(account.type), tint = s.inkTertiary, bg = s.divider)
            } else {
                IconTile(accountTypeIcon(account.type))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    account.name,
                    color = if (archived) s.inkSecondary else s.ink,
                    fontSize = Type.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                ) {
                    Text(
                        buildString {
                            // Builds, for example, "<type label> · CNY · 12 笔"; with a count of 0
                            // the count part is left out.
                            append("${accountTypeLabel(account.type)} · ${account.currency}")
                            if (count > 0) append(" · $count 笔")
                        },
                        color = s.inkSecondary,
                        fontSize = Type.sm,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // A null note means the account counts everywhere, and no pill is drawn.
                    if (note != null) FlagPill(note)
                }
                // Only live accounts with a statement get this line; the outstanding amount
                // follows the same mask as the balance.
                if (statement != null && !archived) {
                    val statementLine = buildString {
                        append(creditOutstandingTitle())
                        append(' ')
                        append(balanceText(statement.outstanding_minor, account.currency, maskBalance))
                        append(" · ")
                        append(creditDueText(statement))
                    }
                    Text(
                        statementLine,
                        color = when {
                            // Overdue is checked before settled, so a statement flagged as both is
                            // shown in the expense colour.
                            statement.overdue -> s.expense
                            statement.settled -> s.inkTertiary
                            else -> s.inkSecondary
                        },
                        fontSize = Type.xs,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // The tag line is omitted when no tag names resolve.
                if (tagNames.isNotEmpty()) {
                    Text(
                        text = tagNames.joinToString(" · "),
                        color = s.inkTertiary,
                        fontSize = Type.xs,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            MorphText(
                balanceText(balance, account.currency, maskBalance),
                color = amountColor,
                fontSize = Type.body,
                fontWeight = FontWeight.W600,
            )
        }
        // Both buttons are disabled while busy, so a second archive, restore or delete cannot
        // start on the same row.
        Button(
            label = when {
                busy && archived -> "正在恢复…"
                busy -> "正在归档…"
                archived -> "恢复"
                else -> "归档"
            },
            onClick = onArchive,
            tone = BtnTone.GHOST,
            height = 34.dp,
            enabled = !busy,
            busy = busy,
        )
        // Hard delete is offered only for archived accounts, so an account has to be archived
        // before it can be removed.
        if (archived) {
            Button(
                label = if (busy) "正在删除…" else "删除",
                onClick = onDelete,
                tone = BtnTone.GHOST,
                height = 34.dp,
                enabled = !busy,
                busy = busy,
            )
        }
    }
}

@Composable
private fun FlagPill(text: String) {
    // A single-line pill in the warning colours, used for the statistics note or the archived
    // marker.
    Box(
        Modifier
            .clip(RoundedCornerShape(Radius.pill))
            .background(s.warningBg)
            .padding(horizontal = 6.dp, vertical = 1.dp),
    ) {
        Text(text, color = s.warning, fontSize = Type.xs, maxLines = 1)
    }
}

/**
 * Excluded from net worth is checked first. An ASSET-role account that counts toward net worth but
 * not toward total assets gets the second note, and any other role with include_in_assets false
 * gets no note.
 */
private fun statsNoteOf(account: Account): String? = when {
    !account.include_in_net_worth -> "未纳入净资产"
    account.role == AccountRole.ASSET && !account.include_in_assets -> "未计入总资产"
    else -> null
}

/**
 * Each paragraph is interpolated before it goes through I18n.translate, so the lookup receives the
 * text with counts and names already filled in.
 */
private fun deletionDescription(account: Account, impact: DeletionImpact): String = buildString {
    // 每段正文单独过翻译。
    fun t(text: String): String = I18n.translate(text)

    // Every deletion dialog opens with this irreversibility warning, whatever the impact counts
    // are.
    appendLine(t("彻底删除会把这条记录从本机账本里抹掉，应用内撤不回来；只能靠之前导出的完整备份恢复。"))
    appendLine()
    appendLine(t("类型：${AccountType.from(account.type).label} · ${account.currency}"))
    // The goal line comes before the transaction lines so it appears both in the zero-attached
    // case and in the full case.
    if (impact.savingsGoalCount > 0) {
        appendLine(t("攒钱目标：${impact.savingsGoalCount} 个（含它们的存入记录）—— 会一起删除"))
    }
    // With no attached transactions the text ends early, with one of two closing lines, and skips
    // the transfer and recalculation paragraphs.
    if (impact.attachedCount == 0) {
        appendLine(t("关联交易：0 笔"))
        appendLine()
        append(
            if (impact.savingsGoalCount > 0) {
                t("这次只删账户和它名下的目标，其他账户的余额与统计数字都不会变。")
            } else {
                t("这次只删账户本身，其他账户的余额与统计数字都不会变。")
            },
        )
        return@buildString
    }
    // The trash breakdown is shown only when some attached transactions are in the trash;
    // otherwise only the live count is given.
    if (impact.trashedAttached > 0) {
        appendLine(
            t(
                "关联交易：${impact.attachedCount} 笔" +
                    "（在用 ${impact.liveAttached} 笔、回收站里 ${impact.trashedAttached} 笔）—— 会一起删除",
            ),
        )
    } else {
        appendLine(t("关联交易：${impact.attachedCount} 笔（在用 ${impact.liveAttached} 笔）—— 会一起删除"))
    }
    // Each counterpart balance change is listed as before → after; these lines are not passed
    // through translation and are never masked.
    if (impact.transfers > 0) {
        appendLine(t("其中 ${impact.transfers} 笔是与其他账户的转账，删掉后对手账户的余额也会跟着变："))
        impact.shifts.forEach { shift ->
            appendLine(
                "· ${shift.account.name}：${Privacy.amount(shift.before, shift.account.currency)} → " +
                    "${Privacy.amount(shift.after, shift.account.currency)}",
            )
        }
    }
    // The recalculation note closes every case that has attached transactions.
    appendLine()
    append(t("删掉后：本期与历史的收入、支出、净资产都会按剩下的账单重算，不会留下对不上的数字。"))
}

/**
 * Builds the archive dialog text from values the caller has already formatted, so the balance
 * arrives here as text and no masking happens in this function.
 */
private fun archiveDescription(
    typeName: String,
    currency: String,
    balanceText: String,
    count: Int,
): String = buildString {
    // 每段正文单独过翻译。
    fun t(text: String): String = I18n.translate(text)

    appendLine(t("归档不是删除：账户退出在用列表，历史交易与既有统计数字全部保持不变。"))
    appendLine()
    appendLine(t("类型：$typeName · $currency"))
    appendLine(t("当前余额：$balanceText"))
    // A positive count notes that the transactions are kept after archiving; zero states the count
    // plainly.
    if (count > 0) {
        appendLine(t("关联交易：$count 笔（归档后仍保留）"))
    } else {
        appendLine(t("关联交易：0 笔"))
    }
    appendLine()
    append(t("归档后：不再出现在记账选项里；不再计入总资产、总负债与净资产；可在「已归档」中恢复。"))
}

/** 写入结果转成 Result，失败带原因。 */
private fun Mutation.asResult(): Result<Unit> =
    if (this is Mutation.Failed) Result.failure(IllegalStateException(message)) else Result.success(Unit)

/** 资产页的攒钱卡：目标数与已攒金额，点开进攒钱页。 */
@Composable
internal fun SavingsShelfCard(nav: Nav, modifier: Modifier = Modifier) {
    // Keyed on goals, entries and transactions, so the overview is recomputed when any of those
    // lists is replaced.
    val overview = remember(Store.savingsGoals, Store.savingsEntries, Store.transactions) { Store.savingsOverview() }
    // The whole card is the tap target and opens the savings page through nav.savings; the
    // caller's modifier comes before the press handling.
    Card(modifier.pressRow { nav.savings = true }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            SectionTitle("攒钱")
            // With no goals the card shows a prompt instead of counts and totals.
            if (overview.goal_count == 0) {
                Muted("给想买的东西定个目标，从账户里标记存进去的钱。")
            } else {
                Text("${overview.goal_count} 个目标 · 已完成 ${overview.completed_count} 个", color = s.ink, fontSize = Type.sm)
                // One line per currency, saved against target; summary = true is passed to both
                // amounts, and no totals are combined across currencies.
                overview.by_currency.forEach { total ->
                    Muted("已攒 ${Privacy.amount(total.saved_minor, total.currency, summary = true)} / ${Privacy.amount(total.target_minor, total.currency, summary = true)}")
                }
            }
        }
    }
}

/** 有在用账户时才显示攒钱卡；攒钱要从账户里标记金额。 */
@Composable
internal fun SavingsShelfGate(nav: Nav) {
    // Hidden when every account is archived or there are none, since savings are marked from live
    // accounts.
    if (Store.accounts.any { !it.archived }) SavingsShelfCard(nav)
}
