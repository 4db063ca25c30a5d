/*
 * Savings-goals page. It reads Store.savingsGoals and Store.savingsEntries and computes a progress
 * record for each goal. A lazy list shows each goal with deposit, withdraw and edit buttons. Two
 * sheets hang off local state. GoalFormSheet uses formOpen plus form, where GoalForm(null) means a
 * new goal. SavingsEntrySheet uses entryGoal, which pairs a goal with true for deposit. Each sheet
 * validates input with core helpers on every recomposition and hands the result to its submit
 * handler object.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.core.SavingsGoalDraft
import plan.jiyiho.cn.tally.core.savingsEntryError
import plan.jiyiho.cn.tally.core.savingsProgressOf
import plan.jiyiho.cn.tally.core.validateSavingsGoalDraft
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.AmountInput
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.EmptyState
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 攒钱目标:目标列表与进度,新建 / 编辑目标,存入 / 撤回标记。 */
@Composable
fun SavingsScreen(nav: Nav) {
    val scheme = s
    val close = { nav.savings = false }
    // System back closes the page through the same nav.savings = false as the chevron.
    BackHandler(onBack = close)
    val goals = Store.savingsGoals
    val entries = Store.savingsEntries
    // Progress is recomputed only when the goals or entries list changes, giving one record per
    // goal in goal order.
    val progress = remember(goals, entries) { goals.map { savingsProgressOf(it, entries) } }
    // 目标表单:formGoal 为 null 时是新建。
    var formOpen by remember { mutableStateOf(false) }
    // form is kept apart from formOpen, so closing clears only formOpen and the sheet keeps the
    // last form it was given.
    var form by remember { mutableStateOf(GoalForm(null)) }
    // A null pair hides the entry sheet. Otherwise the Boolean picks deposit (true) or withdraw
    // (false).
    var entryGoal by remember { mutableStateOf<Pair<SavingsGoal, Boolean>?>(null) }
    Column(Modifier.fillMaxSize().background(scheme.paper).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            Row(Modifier.pressRow(close)) { TallyIcon("chevron_left", scheme.ink, size = 22.dp) }
            Text("攒钱目标", Modifier.weight(1f), scheme.ink, Type.h2, FontWeight.W600)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Space.s4, end = Space.s4, bottom = Layout.pageBottomClearance),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            item(key = "intro") { Card { savingsScreenLambda1() } }
            // A new goal resets form to GoalForm(null) before opening, so fields from a previous
            // edit do not carry over.
            item(key = "new") { NewGoalButton { form = GoalForm(null); formOpen = true } }
            // The empty state is added below the intro and the new-goal button, not in place of
            // them.
            if (progress.isEmpty()) item(key = "empty") { EmptyState("target", "还没有攒钱目标", "给一部分余额定个用途，存入和撤回都只是标记。") }
            // Items are keyed by goal id so each card keeps its identity when goals are added or
            // removed.
            items(progress, key = { it.goal.id }) { p ->
                Card {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                            IconTile(p.goal.icon)
                            Column(Modifier.weight(1f)) {
                                Text(p.goal.name, color = scheme.ink, fontSize = Type.body, fontWeight = FontWeight.W600)
                                Text(
                                    Privacy.amount(p.saved_minor, p.goal.currency) + " / " + Privacy.amount(p.target_minor, p.goal.currency),
                                    color = scheme.inkTertiary, fontSize = Type.xs,
                                )
                            }
                            // A completed goal shows 已达成 instead of its percent.
                            Text(if (p.completed) "已达成" else "${p.percent}%", color = scheme.violetDeep, fontSize = Type.sm)
                        }
                        ProgressTrack(p.progress.toFloat())
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                            Button("存入", { entryGoal = p.goal to true }, Modifier.weight(1f), tone = BtnTone.GHOST, height = 36.dp)
                            Button("撤回", { entryGoal = p.goal to false }, Modifier.weight(1f), tone = BtnTone.GHOST, height = 36.dp)
                            Button("编辑", { form = GoalForm(p.goal); formOpen = true }, Modifier.weight(1f), tone = BtnTone.GHOST, height = 36.dp)
                        }
                    }
                }
            }
        }
    }
    // Both sheets are always composed, and their visibility comes from formOpen and entryGoal.
    GoalFormSheet(nav, formOpen, form) { formOpen = false }
    SavingsEntrySheet(nav, entryGoal) { entryGoal = null }
}

/** 新建或编辑一个目标:名称、目标金额、账户、图标;编辑时可删除。 */
@Composable
private fun GoalFormSheet(nav: Nav, visible: Boolean, form: GoalForm, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val editing = form.editing
    // Only unarchived accounts are offered. The filter reruns when the Store.accounts list
    // changes.
    val accounts = remember(Store.accounts) { Store.accounts.filter { it.archived_at == null } }
    // Field states are keyed on (editing, visible), so reopening the sheet or switching goals
    // reloads them from the goal or the defaults. busy is not keyed and so survives those changes.
    val name = remember(editing, visible) { mutableStateOf(editing?.name ?: "") }
    val targetRaw = remember(editing, visible) { mutableStateOf(editing?.let { Money.toInputString(it.target_minor) } ?: "") }
    // The default account is the goal's, else the first unarchived one, else "". An empty id
    // matches no account, so account below is null.
    val accountId = remember(editing, visible) { mutableStateOf(editing?.account_id ?: accounts.firstOrNull()?.id ?: "") }
    val icon = remember(editing, visible) { mutableStateOf(editing?.icon ?: GOAL_ICONS.first()) }
    val busy = remember { mutableStateOf(false) }
    val attempted = remember(editing, visible) { mutableStateOf(false) }
    val serverError = remember(editing, visible) { mutableStateOf("") }
    val account = accounts.firstOrNull { it.id == accountId.value }
    // Currency follows the chosen account and falls back to the default currency when no account
    // matches.
    val currency = account?.currency ?: Store.settings.default_currency
    val parsed = Money.parseNonNegative(targetRaw.value, currency)
    // An unparsed amount enters the draft as -1, which no successful non-negative parse produces.
    // A missing account enters as a null id.
    val draft = SavingsGoalDraft(name.value.trim(), (parsed as? Money.Parsed.Ok)?.minor ?: -1L, account?.id, currency, icon.value)
    val errors = validateSavingsGoalDraft(draft, Store.accounts, Store.balances(), Store.savingsGoals, Store.savingsEntries, editing?.id)
    // 校验文案在第一次点保存之后才显示。
    val shown = if (attempted.value) errors else emptyMap()
    Sheet(visible = visible, title = if (editing == null) "新建攒钱目标" else "编辑目标", onDismiss = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            Field("名称", error = shown["name"]) { GoalNameField(name)() }
            // After an attempt, the parse error is shown first and the draft's "target" error only
            // when parsing succeeded.
            Field("目标金额", error = if (attempted.value) (parsed as? Money.Parsed.Fail)?.error ?: shown["target"] else null) { GoalTargetField(targetRaw, currency)() }
            // indexOfFirst gives -1 when accountId matches no offered account, for example when
            // the list is empty.
            SelfSelect(
                accounts.map { it.name }, accounts.indexOfFirst { it.id == accountId.value },
                remember(accounts, accountId) { GoalAccountSelect(accounts, accountId) },
                label = "存在哪个账户", error = shown["account"],
            )
            Field("图标") { GoalIconStrip(icon, s) }
            // A non-empty server error from the last save is shown in the expense colour above the
            // save button.
            if (serverError.value.isNotEmpty()) Text(serverError.value, color = s.expense, fontSize = Type.sm)
            // Save is disabled only while busy, never because of validation errors. The errors,
            // parse result and draft all go to CommitGoalForm.
            Button(
                if (busy.value) "正在保存…" else "保存",
                CommitGoalForm(parsed, errors, form, scope, attempted, draft, onClose, nav, busy, serverError),
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
                busy = busy.value,
            )
            // Deletion is offered only when editing an existing goal, and its handler is
            // remembered per goal.
            if (editing != null) {
                Button("删除目标", remember(editing) { DeleteGoalAction(editing, nav, scope, onClose) }, Modifier.fillMaxWidth(), tone = BtnTone.DANGER)
            }
        }
    }
}

/** 存入或撤回一笔标记;金额受目标与账户可标记余额约束。 */
@Composable
private fun SavingsEntrySheet(nav: Nav, target: Pair<SavingsGoal, Boolean>?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The input and server error reset whenever target changes, so each opening starts blank. busy
    // is not keyed.
    val raw = remember(target) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val serverError: MutableState<String?> = remember(target) { mutableStateOf(null) }
    val goal = target?.first
    // With no target the deposit flag defaults to true, so the hidden sheet's title reads 存入.
    val deposit = target?.second ?: true
    Sheet(visible = target != null, title = if (deposit) "存入" else "撤回", onDismiss = onClose) {
        // The body needs a goal, and visibility is target != null, so the body shows exactly when
        // the sheet does.
        if (goal != null) {
            val account = Store.accounts.firstOrNull { it.id == goal.account_id }
            val progress = Store.savingsProgress(goal.id)
            // A goal with no progress record counts as 0 saved.
            val saved = progress?.saved_minor ?: 0L
            // A blank or unparsable input counts as 0 minor units.
            val amount = (Money.parseNonNegative(raw.value, goal.currency) as? Money.Parsed.Ok)?.minor ?: 0L
            // The check combines the goal, its saved amount, its account, the amount, the
            // direction and the account's markable balance from Store.accountMarkable.
            val error = savingsEntryError(goal, saved, account, amount, deposit, Store.accountMarkable(goal.account_id))
            // A new id is made each time target changes and stays fixed across recompositions, so
            // repeated submits within one opening carry the same requestId.
            val requestId = remember(target) { Store.newId() }
            Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
                // The validation error shows only once something is typed, and it takes priority.
                // A server error shows even when the field is blank.
                Field("金额", error = if (raw.value.isNotBlank()) error ?: serverError.value else serverError.value) {
                    AmountInput(raw.value, { raw.value = it }, currency = goal.currency)
                    // Chips are based on the remaining amount for a deposit, or the full target
                    // when progress is missing, and on the saved amount for a withdrawal.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), content = EntrySheetChipRow(if (deposit) progress?.remaining_minor ?: goal.target_minor else saved, goal.currency, raw, deposit))
                }
                // Unlike the goal form, this button is disabled whenever savingsEntryError reports
                // an error, as well as while busy.
                Button(
                    if (busy.value) "正在保存…" else if (deposit) "存入" else "撤回",
                    EntrySheetSubmit(goal, amount, error, scope, deposit, requestId, onClose, nav, busy, serverError),
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value && error == null,
                    busy = busy.value,
                )
            }
        }
    }
}
