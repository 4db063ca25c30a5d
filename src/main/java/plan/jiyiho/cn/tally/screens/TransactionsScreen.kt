/*
 * Builds the transactions page from the global Store: live transactions are filtered by the shared
 * TransactionFilters, then shown either as a calendar pane or as a day-grouped lazy list. Each
 * derived value is remembered on exactly the inputs it uses, so changing a filter refilters
 * without rebuilding anything that has not changed. billGroupsOf turns sorted rows into per-day
 * groups with income and expense totals, and the search screen reuses it. TransactionActions
 * carries the edit and undoable delete flow, and TxnRow draws one transaction line.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.displayCategoryPath
import plan.jiyiho.cn.tally.core.fullRange
import plan.jiyiho.cn.tally.core.liveTransactions
import plan.jiyiho.cn.tally.core.periodSummary
import plan.jiyiho.cn.tally.core.startOfDay
import plan.jiyiho.cn.tally.core.transactionAccountLabel
import plan.jiyiho.cn.tally.core.transactionCurrency
import plan.jiyiho.cn.tally.core.transactionTitle
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.StoreStatus
import plan.jiyiho.cn.tally.ui.rememberPageTopPadding
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.rememberWideLayout
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 明细页:列表 / 日历两个子页,筛选与收藏来自 [filters]。 */
@Composable
fun TransactionsScreen(nav: Nav, filters: TransactionFilters) {
    val scope = rememberCoroutineScope()
    val wide = rememberWideLayout()
    // The default currency is read on every composition and is used for the totals, the rows and
    // the mixed-currency check.
    val currency = Store.settings.default_currency
    // Holds the id of the row whose swipe actions are open, or null. It is kept here so it
    // survives list recompositions, and it is passed down to the list content.
    val openSwipeId = remember { mutableStateOf<String?>(null) }
    // Recreated only when nav or scope changes, so the list keeps a single actions instance across
    // recompositions.
    val txnActions = remember(nav, scope) { TransactionActions(nav, scope) }
    val transactions = Store.transactions
    // Keyed on the transactions list instance, so the live subset is recomputed only when Store
    // hands out a new list.
    val allLive = remember(transactions) { liveTransactions(transactions) }
    val favoriteOnly = filters.favoriteOnly
    val type = filters.type
    // The two filters combine with AND, and a null type passes every type. For example,
    // favoriteOnly = true with type = "income" keeps only favourite income records.
    val filtered = remember(allLive, favoriteOnly, type) {
        allLive.filter { (!favoriteOnly || it.favorite) && (type == null || it.type == type) }
    }
    val hasActiveFilter = favoriteOnly || type != null
    // Joins the labels of the active filters with a middle dot. An unknown type key shows as the
    // raw key. With no filter the result is an empty string, which the calendar receives as null.
    val activeSummary = listOfNotNull(
        if (favoriteOnly) "只看收藏" else null,
        type?.let { TYPE_LABELS[it] ?: it },
    ).joinToString(" · ")
    // Remembered per filters instance, so both panes get the same lambda across recompositions.
    val clearFilters = remember(filters) { { filters.favoriteOnly = false; filters.type = null } }
    // The list and the calendar share the page's side and bottom padding.
    val listPadding = PaddingValues(start = Space.s4, end = Space.s4, bottom = Layout.pageBottomClearance)

    Column(Modifier.fillMaxSize().padding(top = rememberPageTopPadding())) {
        Segmented(
            listOf("列表", "日历"),
            filters.tabIndex,
            { filters.tabIndex = it },
            Modifier.padding(horizontal = Space.s4, vertical = Space.s2),
        )
        // Tab 1 is the calendar; any other index, including 0, shows the list.
        if (filters.tabIndex == 1) {
            CalendarPane(
                nav, filtered, activeSummary.ifEmpty { null },
                onOpenFilters = OpenFilterSheet(filters),
                onClearFilters = clearFilters,
                contentPadding = listPadding,
            )
        } else {
            // Sorted newest first by occurred_at, and each row carries the record's own
            // amount_minor as its display amount.
            val rows = remember(filtered) {
                filtered.sortedByDescending { it.occurred_at }.map { BillRow(it.id, it, it.amount_minor) }
            }
            val groups = remember(rows) { billGroupsOf(rows) }
            // Totals cover the filtered records over the full range, so the header follows the
            // active filters rather than a date window.
            val summary = remember(filtered) { periodSummary(filtered, fullRange()) }
            // True when any filtered record resolves to a currency other than the default one. The
            // header then notes that the totals count only the default currency.
            val mixedCurrencies = remember(filtered) {
                filtered.any { transactionCurrency(it, Store.accounts, currency) != currency }
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = listPadding,
                content = when (Store.status) {
                    // LOADING and ERROR replace the whole list content; only READY builds the
                    // header and the grouped rows. A null error message is shown as an empty
                    // string.
                    StoreStatus.LOADING -> LoadingPageContent
                    StoreStatus.ERROR -> { { item(key = "error") { ErrorPageItem(Store.error.orEmpty()) } } }
                    StoreStatus.READY -> transactionsListContent(
                        rows, allLive, groups, hasActiveFilter, activeSummary, filters, summary, mixedCurrencies,
                        currency, wide, openSwipeId, txnActions, nav, scope, clearFilters,
                    )
                },
            )
        }
    }
}

/** 按天分组;组内保持传入顺序,收支各自合计。 */
internal fun billGroupsOf(rows: List<BillRow>): List<BillGroup> =
    rows.groupBy { startOfDay(it.txn.occurred_at) }.map { (day, items) ->
        val income = items.filter { it.txn.type == "income" }.sumOf { it.amountMinor }
        // Types other than income and expense, such as transfers, count toward neither total.
        val expense = items.filter { it.txn.type == "expense" }.sumOf { it.amountMinor }
        // Net is income minus expense, so a day with 300 income and 1,200 expense in minor units
        // gives -900. groupBy yields one entry per day in order of first appearance, so the
        // day-<start> keys are unique and the groups stay newest first when the rows are.
        BillGroup("day-$day", day, items, income, expense, income - expense)
    }

/** 明细与首页最近记录共用:编辑,或确认后删除(可撤销)。 */
class TransactionActions(private val nav: Nav, private val scope: CoroutineScope) {
    /**
     * Hands the transaction to nav.openEdit and changes nothing in the store.
     */
    fun edit(txn: Transaction) = nav.openEdit(txn)

    /**
     * The modal is closed before deletion starts, and the deletion then runs in a coroutine on
     * scope.
     */
    fun confirmDelete(txn: Transaction) {
        nav.ask(
            Modal(
                "删除这笔交易？",
                "确定删除这笔交易？删除后可立即撤销。",
                "删除",
                true,
                onCancel = ClearModalAction(nav),
                onConfirm = {
                    nav.modal = null
                    scope.launch {
                        // A Mutation.Failed result shows its message as a danger toast. Any other
                        // result shows a success toast whose 撤销 action restores the same id on the
                        // same scope.
                        val result = Store.deleteTransaction(txn.id)
                        if (result is Mutation.Failed) nav.say(result.message, ToastTone.DANGER)
                        else nav.say(
                            "已删除", ToastTone.SUCCESS,
                            action = { scope.launch { Store.restoreTransaction(txn.id) } }, actionLabel = "撤销",
                        )
                    }
                },
            ),
        )
    }
}

/** 列表页头:笔数、收支合计;宽屏没有顶栏,筛选 / 收藏 / 搜索放在这里。 */
internal fun LazyListScope.transactionsPageHeader(
    tabIndex: Int,
    count: String,
    wide: Boolean,
    favoriteActive: Boolean,
    onToggleFilters: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleSearch: () -> Unit,
    summary: PeriodSummary,
    mixedCurrencies: Boolean,
    currency: String,
) {
    // The key includes tabIndex, so the header gets a different item key for each tab.
    item(key = "page-header-$tabIndex") {
        val scheme = s
        Column(Modifier.fillMaxWidth().padding(vertical = Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // count arrives already formatted, and its weight pushes the chips to the right
                // edge.
                Text(count, Modifier.weight(1f), scheme.inkSecondary, Type.sm)
                // The chips appear only in the wide layout. The filter and search chips are never
                // drawn as selected.
                if (wide) {
                    Chip("收藏", favoriteActive, onToggleFavorite, icon = "star")
                    Chip("筛选", false, onToggleFilters, icon = "filter")
                    Chip("搜索", false, onToggleSearch, icon = "search")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s4)) {
                // Both totals are formatted in the default currency, even when records in other
                // currencies are present.
                Text("收入 " + Privacy.amount(summary.income_minor, currency), color = scheme.positive, fontSize = Type.sm)
                Text("支出 " + Privacy.amount(summary.expense_minor, currency), color = scheme.expense, fontSize = Type.sm)
            }
            if (mixedCurrencies) Text("含其他币种的记录,合计只算 $currency", color = scheme.inkTertiary, fontSize = Type.xs)
        }
    }
}

/** 一笔流水:分类图标、标题、分类与账户,右侧金额(支出带负号)。 */
@Composable
internal fun TxnRow(
    txn: Transaction,
    currency: String,
    onClick: () -> Unit,
    account: plan.jiyiho.cn.tally.core.Account? = null,
    amountMinor: Long = txn.amount_minor,
    installmentIndex: Int? = null,
) {
    val scheme = s
    // Finds the category by a linear search over its id. A null or unknown category_id leaves
    // category null, which drops the path from the detail line and falls back to the arrow icons.
    val category = txn.category_id?.let { id -> Store.categories.firstOrNull { it.id == id } }
    val income = txn.type == "income"
    // Empty parts are dropped before joining with ·, and an installment index puts 第 n 期 first. An
    // explicit account takes the place of the transaction's own account label.
    val detail = listOfNotNull(
        installmentIndex?.let { "第 $it 期" },
        category?.let { displayCategoryPath(Store.categories, it.id) },
        account?.name ?: transactionAccountLabel(txn, Store.accounts),
    ).filter { it.isNotEmpty() }.joinToString(" · ")
    Row(
        Modifier.fillMaxWidth().pressRow(onClick).padding(vertical = Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty category icon counts as no icon: income then gets arrow_in, and every other
        // type gets arrow_out.
        IconTile(category?.icon?.ifEmpty { null } ?: if (income) "arrow_in" else "arrow_out", size = 28.dp, iconSize = 15.dp)
        Column(Modifier.weight(1f)) {
            Text(transactionTitle(txn, Store.categories), color = scheme.ink, fontSize = Type.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail.isNotEmpty()) {
                Text(detail, color = scheme.inkTertiary, fontSize = Type.xs, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only expenses are negated and shown signed; income and other types show the plain
        // amount. The colour is positive for income, expense for expense and ink for everything
        // else.
        Text(
            if (txn.type == "expense") Privacy.signed(-amountMinor, currency, true) else Privacy.amount(amountMinor, currency),
            color = when (txn.type) { "income" -> scheme.positive; "expense" -> scheme.expense; else -> scheme.ink },
            fontSize = Type.sm,
            fontWeight = FontWeight.W600,
            maxLines = 1,
        )
    }
}
