/*
 * Builds the bottom-sheet form used to record a new transaction or edit an existing one, across
 * expense, income, repayment and transfer types. Every field lives in remembered Compose state,
 * and the LaunchedEffect keyed on visible and entry re-seeds all of it each time the sheet opens.
 * Seed values come from the record being edited first, then the AI draft, then the notification
 * prefill, then single-account defaults. Lists derived from Store are cached with
 * Store.dataVersion as a remember key, so they recompute when stored data changes. Saving runs
 * nav.saveEntry in a coroutine and writes its field errors and overall error back into the form. A
 * separate installment editor sheet is drawn on top and hands its plan back through installment.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.AccountRole
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.isTwoAccountType
import plan.jiyiho.cn.tally.core.liveLiabilityAccounts
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.repaymentSourceAccounts
import plan.jiyiho.cn.tally.core.visibleNote
import plan.jiyiho.cn.tally.core.categoryDefaultTagIds
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.notify.AutoPreference
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CalendarField
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.SparkIcon
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type


/**
 * visible and entry are both required for the sheet to show. entry decides the mode: its editing
 * record, aiDraft or prefill picks the seed source and the banners, and its type picks the
 * starting tab. Form state is remembered across recompositions and only reset by the seeding
 * effect below, so hiding the sheet keeps the last values until the next open.
 */
@Composable
fun EntrySheet(nav: Nav, visible: Boolean, entry: Nav.Entry?) {
    val scheme = s
    val reduced = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefill = entry?.prefill
    val aiDraft = entry?.aiDraft
    // This value is passed as a key to the remember blocks below, which is how the cached account,
    // category, merchant and repayment lists recompute after a store change. The Store lists
    // themselves are never used as keys.
    val dataVersion = Store.dataVersion // 订阅 store 更新,数据变化时本页跟着刷新
    // 通知草稿的预选分类,用于表单顶部的提示
    val prefillGuess = remember(prefill, dataVersion) {
        // This guess is only used for the banner wording, through its category name and
        // fromHistory flag. The category actually pre-selected is chosen separately in the seeding
        // effect by AutoPreference.bestCategory, using the same account id from
        // AutoEntry.accountIdFor.
        prefill?.let { d ->
            AutoPreference.bestCategoryGuess(
                d, AutoEntry.accountIdFor(d), Store.transactions, Store.categories,
            )
        }
    }
    val prefillCategoryName = prefillGuess?.category?.name
    val editing = entry?.editing // 编辑旧记录:预填其字段
    // Several values are kept as MutableState holders and also exposed through delegates, so that
    // helper functions such as EntrySheetAmountColumn, the account-select callbacks and
    // createTagAction receive the holder itself rather than a snapshot of its value. rawState,
    // fromIdState, toIdState, tagIdsState, errorsState and the new-tag holders follow the same
    // pattern.
    val amountPadOpenState = remember { mutableStateOf(false) }
    var amountPadOpen by amountPadOpenState
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // 每换一次入口先收起金额键盘;AI 草稿还要清掉焦点并收起输入法
    LaunchedEffect(entry) {
        // Because the key is the entry object, this runs on first composition and again whenever a
        // different entry is passed in, even while the sheet stays visible. aiDraft here is the
        // value captured in the composition that launched the effect.
        amountPadOpen = false
        if (aiDraft != null) {
            focus.clearFocus()
            keyboard?.hide()
        }
    }

    // 输入法弹起时收起金额键盘
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // The IME bottom inset is in pixels, and any positive value means the soft keyboard takes up
    // space. Keying the effect on the boolean rather than the raw inset makes it run only when
    // visibility flips, not on every pixel of the keyboard animation.
    val imeVisible = imeBottom > 0
    LaunchedEffect(imeVisible) {
        if (imeVisible) amountPadOpen = false
    }

    // Archived accounts are excluded from selection. This list also drives the single-account
    // default: with exactly one active account, say [A], defaultAccountId is A's id, while with
    // zero or two or more it is null and the user must choose.
    val activeAccounts = remember(dataVersion) { Store.accounts.filter { it.archived_at == null } }
    val repaymentTargets = remember(dataVersion) { liveLiabilityAccounts(Store.accounts) }
    // 只有一个可用账户时默认选它
    val defaultAccountId = if (activeAccounts.size == 1) activeAccounts[0].id else null

    // The initial value only matters on the very first composition. The seeding effect overwrites
    // type on every open, and the segmented header changes it afterwards.
    var type by remember { mutableStateOf(entry?.type ?: "expense") }
    // 有负债账户,或本笔就是还款时,才给出「还款」
    val showRepayment = repaymentTargets.isNotEmpty() || type == "repayment" || editing?.type == "repayment"
    // Labels and keys must stay index-aligned, because Segmented reports an index and the header
    // maps it back through typeKeys. TYPE_OPTIONS and TYPE_KEYS therefore need the same length and
    // order. With n base keys, repayment lands at index n when shown and transfer always comes
    // last. The repayment tab appears when there is a live liability account, or when the current
    // type or the edited record is already a repayment, so an edit never loses its own tab.
    val typeOpts = if (showRepayment) TYPE_OPTIONS + "还款" else TYPE_OPTIONS
    val typeOptions = typeOpts + "转账"
    val typeKeys = (if (showRepayment) TYPE_KEYS + "repayment" else TYPE_KEYS) + "transfer"
    // This holds the amount exactly as typed. Parsing into minor units happens further down,
    // against the currency of the relevant account.
    val rawState = remember { mutableStateOf("") }
    var raw by rawState
    var categoryId by remember { mutableStateOf<String?>(null) }
    var accountId by remember { mutableStateOf<String?>(null) }
    val fromIdState = remember { mutableStateOf<String?>(null) }
    val toIdState = remember { mutableStateOf<String?>(null) }
    var fromId by fromIdState
    var toId by toIdState
    // The current time is only the first-composition value. The seeding effect replaces it with
    // the edited record's time, the draft's time, the notification's posted time, or the time of
    // opening.
    var occurredAt by remember { mutableStateOf(System.currentTimeMillis()) }
    var merchant by remember { mutableStateOf("") }
    var merchantHintsDismissed by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    val tagIdsState = remember { mutableStateOf(emptyList<String>()) }
    var tagIds by tagIdsState
    var autoTagIds by remember { mutableStateOf(emptySet<String>()) } // 按分类自动带上的标签
    var dismissedAutoTagIds by remember { mutableStateOf(emptySet<String>()) } // 用户手动去掉过的自动标签
    val errorsState = remember { mutableStateOf(emptyMap<String, String>()) }
    var errors by errorsState
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) } // 保存失败的原因,留在表内展示
    val newTagNameState = remember { mutableStateOf("") } // 抽屉内就地建新标签
    var newTagName by newTagNameState
    val newTagBusyState = remember { mutableStateOf(false) }
    var newTagBusy by newTagBusyState
    var childAdding by remember { mutableStateOf(false) } // 选中一级分类后就地建新子分类
    var childDraft by remember { mutableStateOf("") }
    var childBusy by remember { mutableStateOf(false) }
    var childError by remember { mutableStateOf<String?>(null) }
    // A fresh id is generated in the seeding effect on each open and sent with every save from
    // that open. Repeated taps of the save button within one open therefore share one request id.
    var requestId by remember { mutableStateOf<String?>(null) } // 每次打开表单换一次
    var installment by remember { mutableStateOf<InstallmentPlan?>(null) } // 编辑中的分期方案
    var planEditor by remember { mutableStateOf(false) } // 分期编辑器抽屉

    // 还款目标账户的币种决定可用的付款账户
    val repayTarget = repaymentTargets.firstOrNull { it.id == toId }
    // The repayment target is looked up from toId. When no target is selected, the default
    // currency from settings stands in, and that currency decides which asset accounts are offered
    // as payment sources.
    val debtCur = repayTarget?.currency ?: Store.settings.default_currency
    // Keying on debtCur as well as dataVersion means that picking a liability account in another
    // currency rebuilds the source list immediately.
    val repaymentSources = remember(dataVersion, debtCur) { repaymentSourceAccounts(Store.accounts, debtCur) }

    // 商户联想:来自历史记录
    val merchantHistory = remember(dataVersion) { merchantHistoryOf(Store.transactions) }
    // The query is trimmed, so "  Cafe " and "Cafe" produce the same suggestions and the same
    // cache key.
    val merchantQuery = merchant.trim()
    // Once a suggestion is tapped, the dismissed flag forces an empty list even though merchant
    // has changed. The flag is cleared again when the user types or when the sheet is re-seeded.
    val merchantHints = remember(merchantQuery, merchantHintsDismissed, merchantHistory) {
        if (merchantHintsDismissed) emptyList() else merchantSuggestions(merchantHistory, merchantQuery)
    }

    // 新记一笔时按分类带出默认标签:换分类先撤掉上一批自动标签,用户手动去掉过的不再加回
    fun applyCategoryDefaults(catId: String?) {
        // This only applies to new records; an edited record's tags are never touched by category
        // changes. Category-default tags the user has removed are filtered out, tags added
        // automatically for the previous category are dropped, and new defaults not already
        // present are appended. Passing null just drops the previous automatic tags and keeps the
        // manual ones.
        if (editing != null) return
        val defaults = catId?.let { categoryDefaultTagIds(it, Store.categories) }.orEmpty()
            .filter { it !in dismissedAutoTagIds }
        // Worked example: with tagIds [x, a], autoTagIds {a}, dismissed {c} and new defaults [a,
        // b, c], defaults becomes [a, b], kept becomes [x], added becomes [a, b], tagIds becomes
        // [x, a, b], and autoTagIds becomes {a, b}.
        val kept = tagIds.filter { it !in autoTagIds }
        val added = defaults.filter { it !in kept }
        tagIds = kept + added
        autoTagIds = added.toSet()
    }

    // This re-seeds the whole form each time the sheet becomes visible or receives a new entry.
    // Going hidden returns early, so closing never wipes the fields. Each field takes the first
    // available source, in the order: edited record, AI draft, notification prefill, then
    // defaults.
    LaunchedEffect(visible, entry) {
        if (!visible) return@LaunchedEffect
        // This shadows the outer prefill with the same lookup, read from the entry the effect was
        // keyed on.
        val prefill = entry?.prefill
        requestId = "req-" + Store.newId()
        type = entry?.type ?: "expense"
        // A notification prefill with amountMinor of 0 or less is skipped, so the field starts
        // empty and the banner asks for a manual amount.
        raw = editing?.let { Money.toInputString(it.amount_minor) }
            ?: aiDraft?.let { Money.toInputString(it.amountMinor) }
            ?: prefill?.takeIf { it.amountMinor > 0L }?.let { Money.toInputString(it.amountMinor) }
            ?: ""
        val autoAccountId = prefill?.let { AutoEntry.accountIdFor(it) }
        // Because of how the elvis chain groups, the AI-draft and prefill branches are reached
        // whenever the edited record's category_id is null, as well as when nothing is being
        // edited. The prefill branch asks AutoPreference.bestCategory and keeps only the id.
        categoryId = editing?.category_id
            ?: if (aiDraft != null) aiDraft.categoryId
            else prefill
                ?.let {
                    AutoPreference.bestCategory(
                        it, autoAccountId, Store.transactions, Store.categories,
                    )?.id
                }
        // A notification prefill whose account could not be recognised ends with null. Only when
        // there is no prefill at all does the single-account default apply.
        accountId = editing?.account_id
            ?: aiDraft?.accountId
            ?: autoAccountId
            ?: if (prefill == null) defaultAccountId else null // 通知草稿认不出账户时留空,让人手选
        // For a transfer, fromId defaults to the only active account when there is exactly one.
        // toId is never defaulted here, except in the repayment branch below.
        fromId = editing?.from_account_id ?: defaultAccountId
        toId = editing?.to_account_id
        // For repayments, the edited target is kept only if it is still in repaymentTargets, and
        // otherwise the first live target is taken. Example: editing a repayment whose liability
        // account is no longer listed switches toId to the first target. The sources are then
        // recomputed for that target's currency, and a fromId not among them is replaced by the
        // first source, or by null if there is none.
        if (type == "repayment") {
            val t = repaymentTargets.firstOrNull { it.id == toId } ?: repaymentTargets.firstOrNull()
            toId = t?.id
            val ss = if (t == null) emptyList() else repaymentSourceAccounts(Store.accounts, t.currency)
            if (ss.none { it.id == fromId }) fromId = ss.firstOrNull()?.id
        }
        // The time falls back to the moment the sheet opened, not the moment the record is saved.
        occurredAt = editing?.occurred_at ?: aiDraft?.occurredAt
            ?: prefill?.postedAt ?: System.currentTimeMillis()
        // The AI draft's merchant is used even when it is null, which ends as an empty string. For
        // a notification, the merchant predicted from transaction memory, type, amount and account
        // wins, and the notification's own merchant text is the fallback.
        merchant = editing?.merchant
            ?: if (aiDraft != null) aiDraft.merchant
            else prefill?.let { d ->
                AutoPreference.predictMerchant(
                    AutoPreference.currentMemory(Store.transactions),
                    d.type, d.amountMinor, autoAccountId, d.merchant,
                ) ?: d.merchant
            }
                ?: ""
        merchantHintsDismissed = false
        note = editing?.visibleNote() ?: aiDraft?.note ?: ""
        tagIds = editing?.tag_ids ?: emptyList()
        autoTagIds = emptySet()
        dismissedAutoTagIds = emptySet()
        // This must run after tagIds, autoTagIds and dismissedAutoTagIds are reset. Otherwise the
        // previous open's automatic tags and dismissals would be treated as belonging to this
        // entry.
        if (editing == null) applyCategoryDefaults(categoryId)
        // 分期:编辑旧单带入已有方案
        installment = editing?.installment
        planEditor = false
        // Transient state from the previous open is cleared, so an error message, busy spinner,
        // half-typed tag or open subcategory input never carries over into a new entry.
        errors = emptyMap()
        saveError = null
        saving = false
        newTagName = ""
        newTagBusy = false
        childAdding = false
        childDraft = ""
        childBusy = false
        childError = null
    }

    // 金额按所选账户的币种解析;两账户记录看付出方
    val currencyAccount = Store.accounts.firstOrNull {
        // For repayment and transfer, the amount follows the paying account (fromId); for other
        // types it follows accountId. The lookup covers all Store.accounts, archived ones
        // included, so an edited record on an archived account still parses in that account's
        // currency.
        it.id == (if (isTwoAccountType(type)) fromId else accountId)
    }
    val currency = currencyAccount?.currency ?: Store.settings.default_currency
    // Keying on currency reparses the same text when the user switches to an account in another
    // currency.
    val parsed = remember(raw, currency) { Money.parseInput(raw, currency) }
    val okParsed = parsed as? Money.Parsed.Ok
    // Anything other than a successful parse counts as 0 minor units. This 0 is what the
    // installment editor receives as principal while the amount is invalid.
    val minor = okParsed?.minor ?: 0L

    val topCategories = remember(dataVersion, type) {
        // Repayments and transfers have no categories. For other types, only active top-level
        // categories whose type string equals the current type key are offered, in sort_order.
        if (isTwoAccountType(type)) emptyList()
        else Store.categories
            .filter { it.archived_at == null && it.parent_id == null && it.type == type }
            .sortedBy { it.sort_order }
    }
    // A categoryId that no longer matches any stored category gives null here, so activeTopId is
    // also null and no subcategory panel appears. When a child category is selected, activeTopId
    // is its parent_id, so the parent stays highlighted and its panel stays open.
    val effectiveCat = categoryId?.let { cid -> Store.categories.firstOrNull { it.id == cid } }
    // 选中的是子分类时,归到它的一级分类
    val activeTopId = effectiveCat?.let { it.parent_id ?: it.id }
    // Active children of the highlighted top category are listed in sort_order. Usage-based
    // reordering happens in the next step.
    val children = remember(dataVersion, activeTopId) {
        if (activeTopId == null) emptyList()
        else Store.categories
            .filter { it.archived_at == null && it.parent_id == activeTopId }
            .sortedBy { it.sort_order }
    }
    // 子分类按使用次数、再按最近使用时间排在前面
    val orderedChildren = remember(children, dataVersion) {
        // With fewer than two children there is nothing to reorder, so the store scan is skipped.
        // Example: with children [A, B, C], where A and B were each used 3 times and B was created
        // more recently, and C never used, the order becomes B, A, C. Ties on both counts keep
        // sort_order, because sortedWith is stable.
        if (children.size < 2) children
        else {
            val ids = children.mapTo(HashSet()) { it.id }
            val useCount = HashMap<String, Int>()
            val lastUsed = HashMap<String, Long>()
            for (t in Store.transactions) {
                // Soft-deleted transactions do not count towards usage.
                if (t.deleted_at != null) continue
                val id = t.category_id ?: continue
                if (id !in ids) continue
                useCount[id] = (useCount[id] ?: 0) + 1
                // Recency uses created_at, the time the record was entered, not occurred_at.
                if (t.created_at > (lastUsed[id] ?: 0L)) lastUsed[id] = t.created_at
            }
            children.sortedWith(compareByDescending<Category> { useCount[it.id] ?: 0 }
                .thenByDescending { lastUsed[it.id] ?: 0L })
        }
    }
    val childrenScroll = rememberScrollState(0)
    // 换一级分类时子分类条滚回开头,并收起新建子分类
    LaunchedEffect(activeTopId) {
        // Besides scrolling the chip row back to the start, this closes a half-finished
        // subcategory draft, so it cannot be submitted under a different parent.
        childrenScroll.scrollTo(0)
        childAdding = false
        childDraft = ""
        childError = null
    }
    val activeTop = topCategories.firstOrNull { it.id == activeTopId }
    val selectedAccount = activeAccounts.firstOrNull { it.id == accountId }
    // Installments are only possible for an expense booked on a liability account. selectedAccount
    // comes from active accounts only.
    val installmentAccount = if (type == "expense") selectedAccount else null
    // 只有记在负债账户上的支出才能分期
    val canInstallment = installmentAccount?.role == AccountRole.LIABILITY
    val repaymentIds = remember(dataVersion) { liveRepaymentIds(Store.transactions) }
    // 方案下已有还款时锁定方案
    val planHasPaid = installment?.periods?.any { period ->
        val id = period.repayment_id
        // The plan counts as partly paid when any period's repayment_id is among the live
        // repayment ids. With no plan, the chain yields null, and == true turns that into false.
        id != null && id in repaymentIds
    } == true
    // The first period's due date is passed to the installment card, and is null when there is no
    // plan or the plan has no periods.
    val planFirstDue = installment?.periods?.firstOrNull()?.due_at
    // The handler is enabled only while the plan editor is open, so in that state the back gesture
    // closes the editor and leaves the form as it is.
    BackHandler(planEditor) { planEditor = false }
    // These name lists share indices with activeAccounts, repaymentSources and repaymentTargets,
    // which is why the select callbacks below can map a chosen index straight back to an account
    // id.
    val accountNames = activeAccounts.map { it.name }
    val repaymentSourceNames = repaymentSources.map { it.name }
    val repaymentTargetNames = repaymentTargets.map { it.name }

    // 新记一笔(非编辑、非 AI 草稿)时,给出切到 AI 对话的入口
    val aiSwitchSlot: (@Composable () -> Unit)? = if (editing == null && aiDraft == null) {
        {
            // The slot is null when editing or showing an AI draft, so the sheet title then has
            // nothing on its trailing side. Tapping the pill calls nav.openAiChat with the current
            // context.
            Row(
                Modifier
                    .clip(RoundedCornerShape(Radius.pill))
                    .background(scheme.violetBg)
                    .pressable({ nav.openAiChat(context) })
                    .padding(horizontal = Space.s2, vertical = Space.s1 + 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s1),
            ) {
                SparkIcon(scheme.violetDeep, size = 13.dp)
                Text(
                    text = "改用 AI 对话",
                    color = scheme.violetDeep,
                    fontSize = Type.xs,
                    fontWeight = FontWeight.W600,
                )
            }
        }
    } else null

    // The sheet needs both visible and a non-null entry. Dismissing goes through nav.closeEntry.
    // The header holds the type tabs; an index of -1, for a type key not in typeKeys, is coerced
    // to the first tab.
    Sheet(
        visible = visible && entry != null,
        title = if (editing != null) "编辑记录" else "记一笔",
        onDismiss = nav::closeEntry,
        titleTrailing = aiSwitchSlot,
        header = {
            Segmented(
                typeOptions,
                typeKeys.indexOf(type).coerceAtLeast(0),
                { index ->
                    val next = typeKeys[index]
                    // Tapping the tab that is already selected changes nothing. Otherwise the
                    // category and its automatic tags are cleared while manual tags stay, both
                    // transfer accounts are cleared, stale field errors are removed, and the plan
                    // editor and amount pad are closed. accountId and the typed amount are kept.
                    if (next != type) {
                        type = next
                        categoryId = null
                        applyCategoryDefaults(null)
                        fromId = null
                        // Switching to repayment pre-selects the first live liability account.
                        // fromId stays null until the user picks a source.
                        toId = if (next == "repayment") repaymentTargets.firstOrNull()?.id else null
                        errors = emptyMap()
                        planEditor = false
                        amountPadOpen = false
                    }
                },
                Modifier.fillMaxWidth(),
                true,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            // The notification banner is shown only for new records, never when editing.
            if (prefill != null && editing == null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radius.tab))
                        .background(scheme.violetBg)
                        .border(1.dp, scheme.violetSoft, RoundedCornerShape(Radius.tab))
                        .padding(Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s3),
                ) {
                    TallyIcon("zap", scheme.violetDeep, size = 16.dp)
                    // 预选了分类时说明依据:历史习惯还是商户
                    val pickHint = if (prefillCategoryName != null) {
                        // The wording depends on whether a category was pre-selected, and whether
                        // that choice came from the user's history (fromHistory) or from the
                        // merchant.
                        if (prefillGuess?.fromHistory == true)
                            "已按你的习惯预选「$prefillCategoryName」，核对后保存才会写入账本。"
                        else "已按商户预选「$prefillCategoryName」，核对后保存才会写入账本。"
                    } else "核对并选择分类后保存，才会写入账本。"
                    // A positive amount is shown formatted in the notification's currency.
                    // Otherwise the text explains that the notification carried no definite
                    // amount, matching the empty amount field seeded above.
                    Text(
                        text = if (prefill.amountMinor > 0L) {
                            "从${prefill.appLabel}通知识别，金额为 ${Money.format(prefill.amountMinor, prefill.currency)}。" +
                                pickHint
                        } else {
                            "从${prefill.appLabel}的识别记录改判：通知里没有确定金额，请手动填写。" + pickHint
                        },
                        modifier = Modifier.weight(1f),
                        color = scheme.inkSecondary,
                        fontSize = Type.sm,
                        lineHeight = (Type.sm.value * 1.5f).sp,
                    )
                }
            }
            // Like the notification banner, this is shown only for new records, when the entry
            // carries an AI draft.
            if (aiDraft != null && editing == null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radius.tab))
                        .background(scheme.violetBg)
                        .border(1.dp, scheme.violetSoft, RoundedCornerShape(Radius.tab))
                        .padding(Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s3),
                ) {
                    SparkIcon(scheme.violetDeep, size = 16.dp)
                    Text(
                        text = "AI 已经整理好这笔：金额、分类、账户和日期都可以改，核对后保存才写入账本。",
                        modifier = Modifier.weight(1f),
                        color = scheme.inkSecondary,
                        fontSize = Type.sm,
                        lineHeight = (Type.sm.value * 1.5f).sp,
                    )
                }
            }
            Field(
                "金额",
                error = errors["amount"],
            ) {
                // EntrySheetAmountColumn returns a composable lambda that is invoked immediately.
                // It receives the raw, error and pad-open holders rather than their values.
                EntrySheetAmountColumn(aiDraft, currency, parsed, minor, scheme, reduced, rawState, errorsState, amountPadOpenState)()
            }
            // With no active accounts, a prompt with a shortcut to create one is shown above the
            // account fields.
            if (activeAccounts.isEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Radius.xl))
                        .background(scheme.violetBg)
                        .border(1.dp, scheme.violetSoft, RoundedCornerShape(Radius.xl))
                        .padding(Space.s4),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s3),
                ) {
                    Text(
                        text = "记账前需要先有一个账户",
                        modifier = Modifier.weight(1f),
                        color = scheme.inkSecondary,
                        fontSize = Type.sm,
                    )
                    // The click handler is built by EntrySheetCloseAndAddAccount from nav.
                    Button("去创建账户", onClick = EntrySheetCloseAndAddAccount(nav), tone = BtnTone.GHOST, height = 34.dp)
                }
            }
            // 两账户记录(还款 / 转账):单账户选择换成成对字段
            if (type == "repayment") {
                // A repayment pairs an asset source with a liability target. indexOfFirst returns
                // -1 when the current id is not in the list, for example a fromId left over after
                // the target's currency changed.
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    SelfSelect(
                        label = "付款账户（资产）",
                        options = repaymentSourceNames,
                        selectedIndex = repaymentSources.indexOfFirst { it.id == fromId },
                        onSelect = RepaymentSourceSelected(repaymentSources, fromIdState),
                        placeholder = "选择从哪个账户付款",
                        error = errors["from_account_id"],
                        hint = selectedHint(fromId, repaymentSources),
                    )
                    // The target callback receives fromIdState as well as toIdState. The source
                    // list depends on the target's currency, as set up by the repaymentSources key
                    // above.
                    SelfSelect(
                        label = "还款账户（负债）",
                        options = repaymentTargetNames,
                        selectedIndex = repaymentTargets.indexOfFirst { it.id == toId },
                        onSelect = RepaymentTargetSelected(repaymentTargets, toIdState, fromIdState),
                        placeholder = "选择要还的账户",
                        error = errors["to_account_id"],
                        hint = selectedHint(toId, repaymentTargets),
                    )
                    Text(
                        text = "还款只让资产与负债同时减少，不计入收入或支出，也不改变净资产。",
                        color = scheme.inkTertiary,
                        fontSize = Type.xs,
                        lineHeight = (Type.xs.value * 1.5f).sp,
                    )
                }
            } else if (type == "transfer") {
                // A transfer picks from and to among all active accounts. Each 36 dp spacer in the
                // labels, selects and error rows matches the width of the swap button, so the
                // three rows line up in columns.
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s3),
                    ) {
                        Text(
                            text = "从", modifier = Modifier.weight(1f),
                            color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W500,
                        )
                        Spacer(Modifier.width(36.dp))
                        Text(
                            text = "到", modifier = Modifier.weight(1f),
                            color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W500,
                        )
                    }
                    // The swap button is drawn over the centre of the Box, sitting in the 36 dp
                    // gap between the two selects.
                    Box(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Space.s3),
                        ) {
                            SelfSelect(
                                options = accountNames,
                                selectedIndex = activeAccounts.indexOfFirst { it.id == fromId },
                                onSelect = ActiveFromSelected(activeAccounts, fromIdState),
                                modifier = Modifier.weight(1f),
                                placeholder = "来源账户",
                            )
                            Spacer(Modifier.width(36.dp))
                            SelfSelect(
                                options = accountNames,
                                selectedIndex = activeAccounts.indexOfFirst { it.id == toId },
                                onSelect = ActiveToSelected(activeAccounts, toIdState),
                                modifier = Modifier.weight(1f),
                                placeholder = "目标账户",
                            )
                        }
                        // 中间的圆钮:对调来源与目标
                        Box(
                            Modifier
                                .align(Alignment.Center)
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(scheme.surface)
                                .border(1.dp, scheme.border, CircleShape)
                                .pressable(SwapFromTo(fromIdState, toIdState)),
                            contentAlignment = Alignment.Center,
                        ) {
                            TallyIcon("repeat", scheme.inkSecondary, size = 18.dp)
                        }
                    }
                    val fromError = errors["from_account_id"]
                    val toError = errors["to_account_id"]
                    // The error row is composed only when at least one of the two account errors
                    // exists, so no empty row takes up space.
                    if (fromError != null || toError != null) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Space.s3),
                        ) {
                            Box(Modifier.weight(1f)) {
                                fromError?.let {
                                    Text(
                                        text = it, color = scheme.expense, fontSize = Type.xs,
                                        lineHeight = (Type.xs.value * 1.5f).sp,
                                    )
                                }
                            }
                            Spacer(Modifier.width(36.dp))
                            Box(Modifier.weight(1f)) {
                                toError?.let {
                                    Text(
                                        text = it, color = scheme.expense, fontSize = Type.xs,
                                        lineHeight = (Type.xs.value * 1.5f).sp,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // Changing the account also closes the plan editor, because installment
                // eligibility and currency both depend on the selected account.
                SelfSelect(
                    label = "账户",
                    options = accountNames,
                    selectedIndex = activeAccounts.indexOfFirst { it.id == accountId },
                    onSelect = {
                        accountId = activeAccounts[it].id
                        planEditor = false
                    },
                    placeholder = "选择账户",
                    error = errors["account_id"],
                    hint = selectedHint(accountId, activeAccounts),
                )
            }
            // The card gets the parsed minor amount only when parsing succeeded, and null
            // otherwise, rather than the 0 fallback held in minor.
            if (type == "expense" && canInstallment && installmentAccount != null) {
                InstallmentEntryCard(
                    installment,
                    installmentAccount,
                    currency,
                    if (parsed is Money.Parsed.Ok) minor else null,
                    planFirstDue,
                    planHasPaid,
                    { planEditor = true },
                    { installment = null },
                )
            }
            // This category section is shown only for types that are not two-account types.
            if (!isTwoAccountType(type)) Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                Text(
                    text = if (type == "expense") "支出分类" else "收入分类",
                    color = scheme.ink,
                    fontSize = Type.sm,
                    fontWeight = FontWeight.W500,
                )
                if (topCategories.isEmpty()) Text("暂无可选项", color = scheme.inkTertiary, fontSize = Type.sm)
                else {
                    // Null ids are passed as empty strings, so that no tile matches.
                    CategoryGrid(topCategories, categoryId ?: "", activeTopId ?: "") {
                        categoryId = it
                        applyCategoryDefaults(it)
                    }
                }
                // The subcategory panel appears only when the highlighted top category belongs to
                // the current type's list.
                activeTop?.let { top ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Radius.tab))
                            .background(scheme.surface)
                            .border(1.dp, scheme.border, RoundedCornerShape(Radius.tab))
                            .padding(Space.s3),
                        verticalArrangement = Arrangement.spacedBy(Space.s2),
                    ) {
                        Text(
                            text = "要记到「${top.name}」里的哪一项？",
                            color = scheme.inkSecondary,
                            fontSize = Type.sm,
                        )
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(childrenScroll),
                            horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        ) {
                            // This chip selects the top-level category itself, which is how a user
                            // goes back from a child to its parent.
                            SubChip(label = "就记 " + top.name, selected = categoryId == top.id) {
                                categoryId = top.id
                                applyCategoryDefaults(top.id)
                            }
                            // Children appear in the usage order computed above. Each tap selects
                            // the child and swaps in its default tags.
                            orderedChildren.forEach { child ->
                                SubChip(label = child.name, selected = categoryId == child.id, icon = child.icon) {
                                    categoryId = child.id
                                    applyCategoryDefaults(child.id)
                                }
                            }
                            // Toggling in either direction clears the draft text and its error.
                            SubChip(
                                label = if (childAdding) "取消" else "新建子分类",
                                selected = false,
                                icon = if (childAdding) "close" else "plus",
                                onClick = {
                                    childAdding = !childAdding
                                    childDraft = ""
                                    childError = null
                                },
                            )
                        }
                        if (childAdding) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(Space.s2),
                            ) {
                                Input(
                                    value = childDraft,
                                    onValueChange = {
                                        childDraft = it
                                        childError = null
                                    },
                                    modifier = Modifier.weight(1f),
                                    placeholder = "新子分类名称",
                                    maxLength = 12,
                                    singleLine = true,
                                    isError = childError != null,
                                )
                                // The name is trimmed before sending. The button is enabled only
                                // when the trimmed draft is non-empty and no request is in flight,
                                // which blocks duplicate submits.
                                Button(
                                    if (childBusy) "…" else "添加",
                                    onClick = {
                                        val name = childDraft.trim()
                                        childBusy = true
                                        childError = null
                                        scope.launch {
                                            // On success the new child is selected, its default
                                            // tags are applied, and the input closes. On failure
                                            // the Result's message is shown under the input and
                                            // the draft is kept for correction.
                                            nav.addChildCategory(top, name)
                                                .onSuccess { created ->
                                                    categoryId = created.id
                                                    applyCategoryDefaults(created.id)
                                                    childDraft = ""
                                                    childAdding = false
                                                }
                                                .onFailure { childError = it.message }
                                            // Busy is cleared after either outcome.
                                            childBusy = false
                                        }
                                    },
                                    tone = BtnTone.GHOST,
                                    height = 44.dp,
                                    enabled = !childBusy && childDraft.trim().isNotEmpty(),
                                    busy = childBusy,
                                )
                            }
                            childError?.let { Text(it, color = scheme.expense, fontSize = Type.xs) }
                        }
                    }
                }
                errors["category_id"]?.let {
                    Text(it, color = scheme.expense, fontSize = Type.sm)
                }
            }
            CalendarField(
                label = "日期",
                value = occurredAt,
                onValueChange = { occurredAt = it },
                error = errors["occurred_at"],
            )
            Field("商户或名称", error = errors["merchant"]) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // Typing clears only the merchant error and re-enables suggestions. Other
                    // field errors stay until the next save.
                    Input(
                        value = merchant,
                        onValueChange = {
                            merchant = it
                            merchantHintsDismissed = false
                            errors = errors - "merchant"
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // 历史商户联想,点一条即填入并收起
                    if (merchantHints.isNotEmpty()) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        ) {
                            // Tapping a suggestion fills the field and sets the dismissed flag.
                            // The recomputed list is then empty, so the row disappears.
                            merchantHints.forEach { hint ->
                                Chip(hint, false, {
                                    merchant = hint
                                    merchantHintsDismissed = true
                                })
                            }
                        }
                    }
                }
            }
            Field("备注", error = errors["note"]) {
                Input(
                    value = note,
                    onValueChange = {
                        note = it
                        errors = errors - "note"
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                Text(
                    text = "标签（可选，一笔可贴多个）",
                    color = scheme.ink,
                    fontSize = Type.sm,
                    fontWeight = FontWeight.W500,
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    // Every stored tag is offered, with no filtering by archive state. Membership
                    // in tagIds decides whether a chip is shown as on.
                    Store.tags.forEach { tag ->
                        val on = tag.id in tagIds
                        // toColor falls back to the scheme border colour when the tag's colour
                        // cannot be used.
                        val chipColor = toColor(tag.color, scheme.border)
                        Chip(
                            tag.name,
                            on,
                            {
                                // 手动去掉的自动标签记下来,换分类时不再加回
                                if (tag.id in tagIds) {
                                    // Removing a tag that was added automatically records it as
                                    // dismissed, so later category changes will not add it back.
                                    tagIds = tagIds - tag.id
                                    if (tag.id in autoTagIds) dismissedAutoTagIds = dismissedAutoTagIds + tag.id
                                } else {
                                    tagIds = tagIds + tag.id
                                }
                                // Either way, the tag leaves autoTagIds. Example: after removing
                                // automatic tag a and tapping it again, a counts as a manual tag
                                // and survives the next category change.
                                autoTagIds = autoTagIds - tag.id
                            },
                            dot = chipColor,
                        )
                    }
                }
                errors["tag_ids"]?.let { Text(it, color = scheme.expense, fontSize = Type.sm) }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    // The input is capped at TAG_NAME_LIMIT characters. The add button stays
                    // disabled for blank or whitespace-only names.
                    Input(
                        value = newTagName,
                        onValueChange = { newTagName = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "新标签",
                        maxLength = TAG_NAME_LIMIT,
                    )
                    // createTagAction receives the name, busy and tag-list holders, so the tag it
                    // creates can be written into this form's state.
                    Button(
                        if (newTagBusy) "…" else "添加",
                        onClick = createTagAction(nav, scope, newTagNameState, newTagBusyState, tagIdsState),
                        tone = BtnTone.GHOST,
                        height = 44.dp,
                        enabled = !newTagBusy && newTagName.trim().isNotEmpty(),
                        busy = newTagBusy,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                saveError?.let {
                    Text(
                        it, color = scheme.expense, fontSize = Type.sm,
                        lineHeight = (Type.sm.value * 1.5f).sp,
                    )
                }
                // While saving is true, the button is disabled and its label changes, preventing a
                // second concurrent save from this form.
                Button(
                    label = when {
                        saving -> "正在保存…"
                        editing != null -> "保存修改"
                        else -> "记下来"
                    },
                    onClick = {
                        saving = true
                        saveError = null
                        scope.launch {
                            // The parsed result is sent, not minor, so an invalid amount reaches
                            // saveEntry as a non-Ok parse. account is looked up only among active
                            // accounts.
                            val result = nav.saveEntry(
                                context = context,
                                requestId = requestId,
                                editing = editing,
                                prefill = prefill,
                                aiDraft = aiDraft,
                                parsed = parsed,
                                account = selectedAccount,
                                type = type,
                                occurredAt = occurredAt,
                                categoryId = categoryId,
                                accountId = accountId,
                                fromId = fromId,
                                toId = toId,
                                merchant = merchant,
                                note = note,
                                tagIds = tagIds,
                                installment = installment,
                            )
                            saving = false
                            // Field errors and the overall error are replaced wholesale by the
                            // result, so an empty fieldErrors map clears every field's message.
                            errors = result.fieldErrors
                            saveError = result.error
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    busy = saving,
                )
            }
        }
    }
    // 分期编辑器抽屉,叠在表单之上
    InstallmentSheet(
        visible = planEditor, principalMinor = minor, currency = currency,
        purchaseAt = occurredAt, initial = installment, purchaseId = editing?.id,
        onDismiss = { planEditor = false },
        onSave = { installment = it; planEditor = false },
    )
}
