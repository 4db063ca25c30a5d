/*
 * Shows a sheet that confirms a batch of notification drafts and saves them all at once. Each
 * draft's account comes from AutoEntry.accountIdFor. If that finds none, a per-currency fallback
 * is used: a manual pick if one exists, otherwise the first active account in that currency. Each
 * draft's category comes from AutoCategory.infer, or else from one expense or income category
 * chosen in the sheet. The composable computes these maps and the lists of drafts still missing
 * something, then hands them, with its mutable states, to AutoBatchSaveAction. autoBatchSheetSave
 * checks them, writes drafts one at a time in a coroutine, consumes each saved draft, and offers
 * an undo toast.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.notify.AutoCategory
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 批量确认通知草稿：各笔按识别出的账户和分类入账；认不出的账户按币种选一个，认不出的分类用一个兜底分类。
 */
@Composable
fun AutoBatchSheet(nav: Nav, visible: Boolean, drafts: List<AutoDraft>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val expenseCategoryId = remember { mutableStateOf("") }
    val incomeCategoryId = remember { mutableStateOf("") }
    val fallbackOverrides = remember { mutableStateOf<Map<String, String?>>(emptyMap()) }
    // Each time the sheet opens, the error and the manual account picks are cleared. The two
    // fallback category ids are not reset here, so they carry over between openings.
    LaunchedEffect(visible) { if (visible) { error.value = ""; fallbackOverrides.value = emptyMap() } }

    val activeAccounts = Store.accounts.filterNot { it.archived }
    val categories = Store.categories.filterNot { it.archived }
    // The map is keyed on Store.accounts as well as drafts. Adding or changing an account
    // therefore re-runs account matching for every draft.
    val matchedAccounts = remember(drafts, Store.accounts) {
        drafts.mapNotNull { d -> AutoEntry.accountIdFor(d)?.let { d.id to it } }.toMap()
    }
    val inferredCategories = remember(drafts, categories) {
        drafts.mapNotNull { d -> AutoCategory.infer(d, categories)?.let { d.id to it } }.toMap()
    }
    // Any type other than "income" counts as an expense. This matches how the save maps a draft's
    // type to "income" or "expense".
    val missingExpenses = drafts.filter { it.type != "income" && it.id !in inferredCategories }
    val missingIncomes = drafts.filter { it.type == "income" && it.id !in inferredCategories }
    // Currencies are made distinct so there is one picker per currency. For example, two unmatched
    // CNY drafts and one unmatched USD draft give two pickers.
    val unmatchedCurrencies = drafts.filter { it.id !in matchedAccounts }.map { it.currency }.distinct()
    // This is true when every unmatched currency resolves to an account id, and trivially true
    // when nothing is unmatched. A currency with no account in it and no manual pick keeps it
    // false.
    val accountsReady = unmatchedCurrencies.all { ccy -> fallbackAccountId(ccy, activeAccounts, fallbackOverrides.value) != null }

    // Dismissing the sheet clears nav.autoBatch. Nothing is saved.
    Sheet(visible, "确认 ${drafts.size} 笔记录", { nav.autoBatch = null }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            drafts.forEach { d ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // A blank merchant falls back to the app label, so every row shows some name.
                    Text(d.merchant.ifBlank { d.appLabel }, Modifier.weight(1f), color = s.ink, fontSize = Type.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(inferredCategories[d.id]?.name ?: "未分类", color = s.inkTertiary, fontSize = Type.xs)
                    Text(Privacy.amount(d.amountMinor, d.currency), color = if (d.type == "income") s.positive else s.ink, fontSize = Type.sm, fontWeight = FontWeight.W600)
                }
            }
            Rule()
            if (activeAccounts.isEmpty()) {
                Muted("还没有可用的账户，先去资产页添加一个。")
                Button("去添加账户", AutoBatchDismissAction(nav), tone = BtnTone.GHOST, height = 36.dp)
            }
            unmatchedCurrencies.forEach { ccy ->
                val options = activeAccounts.filter { it.currency == ccy }.ifEmpty { activeAccounts }
                val chosen = fallbackAccountId(ccy, activeAccounts, fallbackOverrides.value)
                SelfSelect(
                    options.map { it.name },
                    options.indexOfFirst { it.id == chosen },
                    AutoBatchFallbackPick(ccy, options, fallbackOverrides),
                    label = "认不出账户的 $ccy 记录记到",
                )
            }
            if (missingExpenses.isNotEmpty()) {
                CategoryChoice("${missingExpenses.size} 笔支出没认出分类，记到", categories.filter { it.type == "expense" }, expenseCategoryId, AutoBatchExpenseCategoryPick(expenseCategoryId))
            }
            if (missingIncomes.isNotEmpty()) {
                CategoryChoice("${missingIncomes.size} 笔收入没认出分类，记到", categories.filter { it.type == "income" }, incomeCategoryId, AutoBatchIncomeCategoryPick(incomeCategoryId))
            }
            if (error.value.isNotEmpty()) Text(error.value, color = s.expense, fontSize = Type.sm)
            // The button only checks for busy state, an empty batch and missing accounts. Account
            // and category gaps are reported by autoBatchSheetSave through the error text.
            Button(
                if (saving.value) "正在保存…" else "全部记下",
                AutoBatchSaveAction(
                    drafts, activeAccounts, missingExpenses, missingIncomes, accountsReady, scope, saving, error,
                    expenseCategoryId, incomeCategoryId, matchedAccounts, fallbackOverrides, inferredCategories, context, nav,
                ),
                Modifier.fillMaxWidth(),
                enabled = !saving.value && drafts.isNotEmpty() && activeAccounts.isNotEmpty(),
                busy = saving.value,
            )
        }
    }
}

/**
 * A shared picker for the fallback expense or income category. While nothing is chosen, the
 * selected index is -1. getOrNull ignores an index outside the options.
 */
@Composable
private fun CategoryChoice(label: String, options: List<Category>, selected: MutableState<String>, onPick: (String) -> Unit) {
    SelfSelect(
        options.map { it.name },
        options.indexOfFirst { it.id == selected.value },
        { i -> options.getOrNull(i)?.let { onPick(it.id) } },
        label = label,
    )
}

/** 某币种认不出账户时用的账户：手选的优先，否则同币种的第一个。 */
private fun fallbackAccountId(currency: String, accounts: List<Account>, overrides: Map<String, String?>): String? =
    if (currency in overrides) overrides[currency] else accounts.firstOrNull { it.currency == currency }?.id

/** 把一批草稿写进账本；成功后出队并给出可撤销的提示。 */
internal fun autoBatchSheetSave(
    drafts: List<AutoDraft>,
    activeAccounts: List<Account>,
    missingExpenses: List<AutoDraft>,
    missingIncomes: List<AutoDraft>,
    accountsReady: Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    expenseCategoryId: MutableState<String>,
    incomeCategoryId: MutableState<String>,
    matchedAccounts: Map<String, String>,
    fallbackOverrides: MutableState<Map<String, String?>>,
    inferredCategories: Map<String, Category>,
    context: Context,
    nav: Nav,
) {
    // Returns at once while a save is running, so a double tap cannot start a second loop.
    if (saving.value) return
    // The checks run in order, and only the first failing message is shown. A single draft with a
    // zero or negative amount blocks the whole batch.
    when {
        !accountsReady -> { error.value = "还有记录没有选账户"; return }
        missingExpenses.isNotEmpty() && expenseCategoryId.value.isEmpty() -> { error.value = "给没认出分类的支出选一个分类"; return }
        missingIncomes.isNotEmpty() && incomeCategoryId.value.isEmpty() -> { error.value = "给没认出分类的收入选一个分类"; return }
        drafts.any { it.amountMinor <= 0 } -> { error.value = "有记录没有金额，请逐笔确认"; return }
    }
    saving.value = true
    error.value = ""
    scope.launch {
        val createdIds = mutableListOf<String>()
        val createdDrafts = mutableListOf<AutoDraft>()
        // One timestamp is shared as created_at and updated_at by every transaction in the batch.
        val now = System.currentTimeMillis()
        for (d in drafts) {
            // The manual picks are read at save time, so a change made just before saving is used.
            val accountId = matchedAccounts[d.id] ?: fallbackAccountId(d.currency, activeAccounts, fallbackOverrides.value)
            // The inferred category wins. Otherwise the sheet's pick for the draft's type is used;
            // the validation above ensures that pick is not empty when it is needed.
            val categoryId = inferredCategories[d.id]?.id
                ?: if (d.type == "income") incomeCategoryId.value else expenseCategoryId.value
            // request_id is built from the draft id, so every transaction is tied to the draft it
            // came from.
            val txn = Transaction(
                id = Store.newId(), type = if (d.type == "income") "income" else "expense", amount_minor = d.amountMinor,
                occurred_at = d.postedAt, category_id = categoryId, account_id = accountId, from_account_id = null,
                to_account_id = null, merchant = d.merchant, note = "", tag_ids = emptyList(), transfer_group_id = null,
                request_id = "auto-${d.id}", status = "confirmed", created_at = now, updated_at = now, deleted_at = null,
                auto_source = d.appLabel,
            )
            val result = Store.addTransaction(txn)
            // The loop stops at the first failed write. Earlier drafts stay saved and consumed,
            // and later ones are left alone. For example, if the third of five fails, two are
            // saved, the sheet stays open with the error, and the toast says 2.
            if (result is Mutation.Failed) {
                error.value = result.message
                break
            }
            createdIds += txn.id
            createdDrafts += d
            // A draft is consumed only after its transaction was written.
            AutoEntry.consume(context, d)
        }
        saving.value = false
        // The sheet closes only when every draft was saved. After a partial save it stays open to
        // show the error.
        if (createdIds.size == drafts.size) nav.autoBatch = null
        if (createdIds.isNotEmpty()) {
            // The undo toast is offered whenever at least one record was saved. It carries exactly
            // the ids and drafts created in this run.
            nav.say(
                "已记下 ${createdIds.size} 笔", ToastTone.SUCCESS,
                action = AutoBatchSaveLaunch(scope, createdIds, context, createdDrafts, nav), actionLabel = "撤销",
            )
        }
    }
}
