/*
 * Runs the settings area, which has three layers: a home screen with a search launcher and group
 * cards, a search view, and one page per group. Which layer shows comes from nav.settingsSearch
 * and nav.settingsPage. A remembered layer object, an Animatable expand progress and flags for
 * collapsing, switching and the launch anchor are shared with the page header and the back
 * handler, which drive the transitions. Drafts and busy flags are created here and passed down, so
 * they outlive the individual list items. The lookup tables at the top feed the home cards, the
 * search and the page headers.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.SettingsSearchHistory
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.rememberPageTopPadding
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Layout
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 设置首页的分组卡片,顺序即 Nav.SettingsPage 的顺序。 */
internal val SETTINGS_GROUPS = listOf(
    SettingsGroupInfo(Nav.SettingsPage.LEDGER, "book_open", "账本", "币种、账期、预算与标签"),
    SettingsGroupInfo(Nav.SettingsPage.CATEGORIES, "tag", "分类", "支出与收入分类"),
    SettingsGroupInfo(Nav.SettingsPage.APPEARANCE, "sun", "外观", "主题、语言、启动页与玻璃"),
    SettingsGroupInfo(Nav.SettingsPage.DATA, "cloud", "数据", "备份、恢复、云同步、清除与自动记账"),
    SettingsGroupInfo(Nav.SettingsPage.AI, "zap", "AI", "语音与看图模型"),
    SettingsGroupInfo(Nav.SettingsPage.ABOUT, "shield", "关于", "版本、支持与条款"),
)

/** 设置搜索的条目:标题、所在页和补充关键词。 */
internal val SETTINGS_SEARCH_ENTRIES = listOf(
    SettingsSearchEntry(Nav.SettingsPage.LEDGER, "默认币种", "账本", "货币 currency"),
    SettingsSearchEntry(Nav.SettingsPage.LEDGER, "账期起始日", "账本", "月初 月份 period"),
    SettingsSearchEntry(Nav.SettingsPage.LEDGER, "每月支出预算", "账本", "预算 budget"),
    SettingsSearchEntry(Nav.SettingsPage.LEDGER, "还款提醒", "账本", "分期 提醒"),
    SettingsSearchEntry(Nav.SettingsPage.CATEGORIES, "分类与标签", "分类", "分类 标签 tag"),
    SettingsSearchEntry(Nav.SettingsPage.APPEARANCE, "主题", "外观", "深色 浅色 theme"),
    SettingsSearchEntry(Nav.SettingsPage.APPEARANCE, "语言", "外观", "language English"),
    SettingsSearchEntry(Nav.SettingsPage.APPEARANCE, "启动页", "外观", "首页"),
    SettingsSearchEntry(Nav.SettingsPage.APPEARANCE, "液态玻璃", "外观", "glass"),
    SettingsSearchEntry(Nav.SettingsPage.APPEARANCE, "应用锁", "外观", "锁 安全 lock"),
    SettingsSearchEntry(Nav.SettingsPage.DATA, "备份与恢复", "数据", "导出 导入 backup"),
    SettingsSearchEntry(Nav.SettingsPage.DATA, "云同步", "数据", "同步码 sync"),
    SettingsSearchEntry(Nav.SettingsPage.DATA, "清除数据", "数据", "删除 示例"),
    SettingsSearchEntry(Nav.SettingsPage.DATA, "自动记账", "数据", "通知 读屏 识别记录"),
    SettingsSearchEntry(Nav.SettingsPage.AI, "语音模型", "AI", "语音 离线"),
    SettingsSearchEntry(Nav.SettingsPage.AI, "看图模型", "AI", "图片 截图"),
    SettingsSearchEntry(Nav.SettingsPage.ABOUT, "版本", "关于", "更新 version"),
    SettingsSearchEntry(Nav.SettingsPage.ABOUT, "支持", "关于", "反馈 分享 赞助 引导"),
    SettingsSearchEntry(Nav.SettingsPage.ABOUT, "条款与许可", "关于", "隐私 协议"),
)

/**
 * Looks up the title and description of a page from SETTINGS_GROUPS. It throws
 * NoSuchElementException if the page has no group entry.
 */
internal fun settingsPageMeta(page: Nav.SettingsPage): SettingsPageMeta =
    SETTINGS_GROUPS.first { it.page == page }.let { SettingsPageMeta(it.title, it.desc) }

/** 设置页:首页是分组卡片与搜索入口;进入分组显示该页的各个分区;搜索态按标题与关键词过滤。 */
@Composable
fun SettingsScreen(nav: Nav, onShowTour: () -> Unit = {}) {
    val scheme = s
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the identifier of the operation currently running, or null; it is shared by the
    // sections that receive it.
    val settingsBusy = remember { mutableStateOf<String?>(null) }
    // The draft is filled once from the stored budget; a budget of zero or less starts as an empty
    // field. There is no remember key, so later changes to the store do not overwrite what the
    // user is typing.
    val budgetDraft = remember { mutableStateOf(Store.settings.monthly_budget_minor.let { if (it > 0) Money.toInputString(it) else "" }) }
    val budgetError = remember { mutableStateOf<String?>(null) }
    // 分类预算只挂在未归档的一级支出分类上（同 categoryBudgetProgress）。
    val budgetCategories = Store.categories.filter { it.type == "expense" && it.parent_id == null && it.archived_at == null }
    // Maps category id to an editable amount string, seeded once from the saved category budgets.
    val categoryBudgetDrafts = remember { mutableStateOf(Store.settings.category_budgets.mapValues { Money.toInputString(it.value) }) }
    val categoryBudgetError = remember { mutableStateOf<String?>(null) }
    val categoryBudgetSaving = remember { mutableStateOf(false) }
    // rememberSaveable keeps the query across configuration changes. The state object itself is
    // also handed to the back logic so it can clear the query.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    var query by searchQuery
    val page = nav.settingsPage
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val reduceMotion = rememberReducedMotion()
    // 当前层(搜索或某个二级页)跟随 nav;expand 是该层的展开进度,页头透明度随它。
    val layer = remember(nav.settingsSearch, page) {
        mutableStateOf(if (nav.settingsSearch || page == null) SettingsLayer.Search else SettingsLayer.Page(page))
    }
    // Starts fully expanded at 1 so that the first frame shows the header at full opacity before
    // any animation runs.
    val expand = remember { Animatable(1f) }
    val collapsing = remember { mutableStateOf(false) }
    val switching = remember { mutableStateOf(false) }
    val anchor = remember { mutableStateOf(Rect.Zero) }
    // Restarts the expand animation on every layer change; the previous run is cancelled when the
    // keys change.
    LaunchedEffect(nav.settingsSearch, page) { animateSettingsExpand(expand, reduceMotion) }
    // Back is captured only inside a page or search, and only when no overlay is open, so an open
    // overlay and the home screen keep their normal back behaviour.
    BackHandler(enabled = (page != null || nav.settingsSearch) && !nav.overlayOpen) {
        requestLayerBack(nav, scope, layer, collapsing, switching, reduceMotion, expand, keyboard, focusManager, anchor, searchQuery)
    }
    val transactions = Store.transactions
    // Recomputed only when the transactions list instance changes. The result is true when some
    // live transaction has an installment period with no repayment_id.
    val hasUnpaidInstallments = remember(transactions) {
        transactions.any { t -> t.live && t.installment?.periods?.any { it.repayment_id == null } == true }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = Space.s4, end = Space.s4, top = rememberPageTopPadding(), bottom = Layout.pageBottomClearance),
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        // Search is checked first, so it wins even when a page is also set.
        when {
            nav.settingsSearch -> settingsSearchItems(nav, query) { query = it }
            page == null -> {
                // The helper returns a function of the item scope, which is called at once with
                // this scope.
                item(key = "search") { SettingsHomeSearchItem { nav.openSettingsSearch() }(this) }
                // Six groups in rows of three give the items "groups-0" and "groups-1". The keys
                // follow the row index, so reordering SETTINGS_GROUPS moves cards between keys.
                SETTINGS_GROUPS.chunked(3).forEachIndexed { i, row ->
                    item(key = "groups-$i") {
                        // The second callback argument is ignored; a card only opens its page.
                        SettingsHomeGroupRow(row, SETTINGS_SEARCH_ENTRIES) { p, _ -> nav.openSettings(p) }(this)
                    }
                }
            }
            else -> {
                // expand.value is read inside the item, so only the header recomposes on each
                // animation frame.
                item(key = "head") {
                    SettingsPageItem(page, expand.value, nav, scope, layer, collapsing, switching, reduceMotion, expand, keyboard, focusManager, anchor, searchQuery)
                }
                // Each page emits its own keyed items. Keys must stay unique within the list,
                // because LazyColumn rejects duplicate keys.
                when (page) {
                    Nav.SettingsPage.LEDGER -> {
                        item(key = "books") { SettingsBooksSection(Store.categories, Store.tags, nav, scope, settingsBusy) }
                        item(key = "budget") {
                            InstallmentItem(hasUnpaidInstallments, budgetError, budgetDraft, settingsBusy, scope, nav, context)
                        }
                        item(key = "category-budget") {
                            CategoryBudgetSection(budgetCategories, scheme, categoryBudgetDrafts, categoryBudgetError, categoryBudgetSaving, settingsBusy, scope, nav)
                        }
                    }
                    Nav.SettingsPage.CATEGORIES -> item(key = "categories") { SettingsCategoriesItem(nav, scope, reduceMotion) }
                    Nav.SettingsPage.APPEARANCE -> {
                        item(key = "appearance") { with(AppearanceItem(scheme, scope, settingsBusy, nav)) { Content() } }
                        item(key = "language") { with(LanguageStartItem(context, scheme)) { Content() } }
                        item(key = "ui") { SettingsSectionItem(nav, scheme, context) }
                    }
                    Nav.SettingsPage.DATA -> {
                        item(key = "backup") { SettingsBackupItem(nav) }
                        item(key = "sync") { SettingsCloudSyncItem(nav) }
                        item(key = "auto") { AutoEntryItem(nav) }
                    }
                    Nav.SettingsPage.AI -> {
                        item(key = "speech") { SpeechModelItem(nav) }
                        item(key = "vision") { VisionModelItem(nav) }
                    }
                    Nav.SettingsPage.ABOUT -> {
                        item(key = "version") { VersionSectionItem(nav, scope, scheme) }
                        item(key = "support") { SupportItem(onShowTour, nav) }
                        item(key = "privacy") { PrivacyItem(nav) }
                    }
                }
            }
        }
    }
}

/** 分类页:按 kind 排好的分类树(子分类跟在父分类后,可收起、长按拖动排序)与标签。 */
@Composable
private fun LazyItemScope.SettingsCategoriesItem(nav: Nav, scope: CoroutineScope, reduceMotion: Boolean) {
    val context = LocalContext.current
    // A private preferences file that keeps the collapsed parent ids across launches.
    val uiPrefs = remember(context) { context.getSharedPreferences("tally_ui_state", Context.MODE_PRIVATE) }
    val kind = nav.settingsKind
    val categories = Store.categories
    // Keeps only categories of the current kind, sorted by sort_order, and puts each top-level
    // category before its own children. For example, A (order 0) and B (order 1), with child a1
    // under A (order 2), become A, a1, B. A child whose parent is not a top level of this kind is
    // left out.
    val tree = remember(categories, kind) {
        val level = categories.filter { it.type == kind }.sortedBy { it.sort_order }
        level.filter { it.parent_id == null }.flatMap { top -> listOf(TreeEntry(top)) + level.filter { it.parent_id == top.id }.map(::TreeEntry) }
    }
    // Read once from preferences, with a missing set treated as empty. toSet copies it, so the
    // stored set is never modified in place.
    val collapsedCategoryIds = remember { mutableStateOf(uiPrefs.getStringSet(COLLAPSED_CATEGORIES_KEY, null)?.toSet() ?: emptySet()) }
    // Top-level rows always show, while children of a collapsed parent are hidden.
    val visibleTree = tree.filter { it.category.parent_id == null || it.category.parent_id !in collapsedCategoryIds.value }
    // Counts children over all categories regardless of kind, keyed by parent id.
    val childCounts = remember(categories) { categories.mapNotNull { it.parent_id }.groupingBy { it }.eachCount() }
    // Under reduced motion, children appear and vanish with a zero-length fade instead of
    // expanding and shrinking.
    val childEnter = if (reduceMotion) fadeIn(tween(0)) else expandVertically(tween(220, easing = Ease.outQuart)) + fadeIn(tween(220))
    val childExit = if (reduceMotion) fadeOut(tween(0)) else shrinkVertically(tween(180, easing = Ease.outQuart)) + fadeOut(tween(180))
    // Plain HashMaps, not Compose state, so writing to them during a drag never triggers
    // recomposition.
    val dragShifts = remember { HashMap<String, Float>() }
    val rowLayouts = remember { HashMap<String, RowBox>() }
    val drag = remember { mutableStateOf<CategoryDrag?>(null) }
    val pendingParentDrag = remember { mutableStateOf<Pair<TreeEntry, Float>?>(null) }
    val parentDragOnly = remember { mutableStateOf(false) }
    val dragExpandSnapshot = remember { mutableStateOf<Set<String>?>(null) }
    val pageTop = remember { mutableFloatStateOf(0f) }
    val pageLeft = remember { mutableFloatStateOf(0f) }
    // -1 means there is no drop target yet.
    val dragTarget = remember { mutableIntStateOf(-1) }
    val dragDelta = remember { mutableFloatStateOf(0f) }
    val fingerY = remember { mutableFloatStateOf(0f) }
    val scrollShift = remember { mutableFloatStateOf(0f) }
    val dropTop = remember { mutableStateOf<Float?>(null) }
    val busyCategory = remember { mutableStateOf<String?>(null) }
    val tagNameDraft = remember { mutableStateOf("") }
    val tagErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val tagSaving = remember { mutableStateOf(false) }
    // The last visible row's id is passed along, or an empty string when no category is visible.
    // The result is a function of the item scope that is called with this scope.
    SettingsTreeItem(
        kind, nav, tree, Store.tags, visibleTree.lastOrNull()?.category?.id ?: "", childEnter, childExit,
        dragShifts, drag, scope, pendingParentDrag, collapsedCategoryIds, rowLayouts, visibleTree,
        LocalHapticFeedback.current, parentDragOnly, dragExpandSnapshot, uiPrefs, pageTop, dragTarget, dragDelta,
        fingerY, scrollShift, dropTop, reduceMotion, pageLeft, childCounts, categories, Store.transactions,
        busyCategory, s, tagNameDraft, tagErrors, tagSaving,
    )(this)
}

/** 搜索态:输入框、历史关键词、命中条数与结果行;点结果进入对应页并记下关键词。 */
private fun LazyListScope.settingsSearchItems(nav: Nav, query: String, onQueryChange: (String) -> Unit) {
    // Matching ignores case and surrounding spaces; a blank query gives no results at all.
    val q = query.trim().lowercase()
    // A hit needs the query as a substring of the title, the page name or the keywords. For
    // example, "Theme" becomes "theme" and finds 主题 through its keywords.
    val filtered = if (q.isEmpty()) emptyList() else SETTINGS_SEARCH_ENTRIES.filter {
        it.title.lowercase().contains(q) || it.sub.lowercase().contains(q) || it.keywords.lowercase().contains(q)
    }
    item(key = "search-field") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
            Input(query, onQueryChange, Modifier.weight(1f), placeholder = "搜索设置")
            // Cancel leaves search mode but keeps the query in its saveable state.
            Text("取消", Modifier.pressRow { nav.settingsSearch = false }, s.violetDeep, Type.sm)
        }
    }
    // With an empty query, only history chips and the clear controls show, and the early return
    // skips the count and result items.
    if (q.isEmpty()) {
        item(key = "history") {
            val context = LocalContext.current
            // Clearing takes two taps: the first asks for confirmation, the second clears or
            // cancels.
            val confirmClear = remember { mutableStateOf(false) }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.CenterVertically) {
                SettingsSearchHistory.entries.forEach { word ->
                    Chip(word, false, remember(word) { SearchQuerySubmitAction(onQueryChange, word, context) })
                }
                if (confirmClear.value) {
                    Muted("清除搜索记录？")
                    Text("清除", Modifier.pressRow(ClearSearchHistoryAction(context, confirmClear)), s.violetDeep, Type.sm)
                    Text("取消", Modifier.pressRow(CancelSearchHistoryClear(confirmClear)), s.violetDeep, Type.sm)
                } else if (SettingsSearchHistory.entries.isNotEmpty()) Text("清除", Modifier.pressRow(ConfirmClearAction(confirmClear)), s.violetDeep, Type.sm)
            }
        }
        return
    }
    item(key = "count") { SettingsSearchCountItem(filtered, s) }
    filtered.forEach { entry ->
        item(key = "hit-${entry.page}-${entry.title}") {
            val context = LocalContext.current
            Column(
                Modifier.fillMaxWidth().pressRow {
                    // Records the query as typed, untrimmed, before switching to the entry's page.
                    SettingsSearchHistory.record(context, query)
                    nav.openSettings(entry.page)
                }.padding(vertical = Space.s2),
            ) {
                Text(entry.title, color = s.ink, fontSize = Type.body)
                Muted(entry.sub)
            }
        }
    }
}

/** 设置首页的搜索入口。 */
@Composable
internal fun SettingsSearchLauncher(onOpenSearch: (Rect) -> Unit) {
    val scheme = s
    // Bounds are updated on each layout pass in window coordinates. They are still Rect.Zero if
    // the row is tapped before its first layout.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Row(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { bounds = it.boundsInWindow() }
            .pressRow { onOpenSearch(bounds) }
            .padding(vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        TallyIcon("search", scheme.inkTertiary, size = 18.dp)
        Text("搜索设置", color = scheme.inkTertiary, fontSize = Type.sm)
    }
}

/** 设置首页的一张分组卡片:图标、标题、说明与可搜到的条目数。 */
@Composable
internal fun SettingsGroupCard(info: SettingsGroupInfo, entryCount: Int, onOpen: (Rect) -> Unit) {
    val scheme = s
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Reports the card's window bounds with the tap, in the same way as the search launcher.
    Card(Modifier.onGloballyPositioned { bounds = it.boundsInWindow() }.pressRow { onOpen(bounds) }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            IconTile(info.icon)
            Text(info.title, color = scheme.ink, fontSize = Type.body, fontWeight = FontWeight.W600)
            Text(info.desc, color = scheme.inkTertiary, fontSize = Type.xs)
            Text("$entryCount 项", color = scheme.inkTertiary, fontSize = Type.xs)
        }
    }
}

/** 设置二级页的页头:返回、标题与说明。 */
@Composable
internal fun SettingsPageHead(title: String, sub: String, alpha: Float = 1f, onBack: () -> Unit) {
    val scheme = s
    Row(
        Modifier.fillMaxWidth().padding(vertical = Space.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Row(Modifier.pressRow(onBack)) { TallyIcon("chevron_left", scheme.ink, size = 22.dp) }
        Column(Modifier.weight(1f)) {
            // alpha fades the title and subtitle only; the back arrow stays fully opaque.
            Text(title, color = scheme.ink.copy(alpha = alpha), fontSize = Type.h2, fontWeight = FontWeight.W600)
            Text(sub, color = scheme.inkTertiary.copy(alpha = alpha), fontSize = Type.xs)
        }
    }
}
