/*
 * Holds the app's navigation state as Compose snapshot state: the bottom tab, the settings
 * sub-page and search mode, and one flag or payload per sheet or full-screen overlay. UI code
 * reads these fields and changes them through the open/close methods here. Entry methods choose
 * between the manual entry sheet and the AI entry overlay from EntryModeSetting. saveEntry runs
 * entrySheetSubmit in a scope owned by Nav and waits for its jobs before returning. Toasts and
 * modals are also set here. close() and the overlayOpen, overlayOpenWithoutMonthly and
 * shellCovered checks all read the same fields, so a new overlay field has to be added to each of
 * them.
 */
package plan.jiyiho.cn.tally

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.ShareReceiptRequest
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.notify.AutoDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.screens.CategoryDraft
import plan.jiyiho.cn.tally.screens.entrySheetSubmit
import plan.jiyiho.cn.tally.screens.nextSortOrder
import plan.jiyiho.cn.tally.screens.settingsColorChoices
import plan.jiyiho.cn.tally.screens.validateCategory
import plan.jiyiho.cn.tally.ui.Toast
import plan.jiyiho.cn.tally.ui.ToastTone

/** 路由 state：底部 Tab + 全屏弹层(新增/明细/详情/模态)。 */
class Nav {
    enum class Tab { HOME, TRANSACTIONS, ANALYTICS, ASSETS, SETTINGS }
    /**
     * The setter is private so that tab changes go through go() or openSettings(), which also
     * reset the settings sub-state.
     */
    var tab by mutableStateOf(Tab.HOME)
        private set
    var homePrevMonth by mutableStateOf(false)
    /**
     * editing is null for a new record and holds the row when set by openEdit; type is a kind
     * string such as "expense". prefill or aiDraft is set only by openAutoDraft or openAiDraft.
     */
    data class Entry(val editing: Transaction?, val type: String,
        /** 通知草稿预填。 */
        val prefill: AutoDraft? = null,
        /** AI 草稿预填。 */
        val aiDraft: AiEntryDraft? = null)
    /**
     * A non-null value means the entry sheet is open; closeEntry() and close() set it back to
     * null.
     */
    var entry by mutableStateOf<Entry?>(null)           // 记账/编辑 sheet
    /** AI 记账：弹层开关 + 外投图片。 */
    var aiEntry by mutableStateOf(false)
    /**
     * Set together with aiEntry by openAiEntryWithImage and cleared by close().
     */
    var aiEntryIncoming: android.net.Uri? by mutableStateOf(null)
    var detail: Transaction? by mutableStateOf(null)    // 详情 sheet
    var accountForm: Account? by mutableStateOf(null)   // 编辑账户
    var accountNew by mutableStateOf(false)
    data class CategoryForm(val editing: Category?, val createKind: String)
    var categorySheet by mutableStateOf<CategoryForm?>(null)   // 编辑/新建分类
    var templateSheet by mutableStateOf(false)           // 我的模板
    var tagEdit by mutableStateOf<plan.jiyiho.cn.tally.core.Tag?>(null)
    var tagDelete by mutableStateOf<TagDeleteTarget?>(null)
    /**
     * used, accounts and categories are reference counts carried for the delete prompt; the last
     * two default to 0.
     */
    data class TagDeleteTarget(val id: String, val name: String, val used: Int,
        // 各类引用数
        val accounts: Int = 0, val categories: Int = 0)
    data class WebPage(val title: String, val url: String)
    var webPage by mutableStateOf<WebPage?>(null)       // App 内 WebView
    /** 通知草稿确认队列；非空 = 队列弹层打开。 */
    var autoBatch by mutableStateOf<List<AutoDraft>?>(null)
    /** 还款确认弹层开关。 */
    var repaymentReview by mutableStateOf(false)
    /** 分享卡预览。 */
    var shareCard by mutableStateOf(false)
    /** 分享小票请求。 */
    var shareReceiptRequest: ShareReceiptRequest? by mutableStateOf(null)
    /**
     * Kept apart from shareReceiptRequest; close() clears both fields.
     */
    var shareReceiptOpen by mutableStateOf(false)
    /** 赞助弹层。 */
    var sponsor by mutableStateOf(false)
    /** 毛玻璃预览。 */
    var glassPreview by mutableStateOf(false)
    /** 检查更新弹层。 */
    var updateSheet by mutableStateOf(false)
    /** 扫描弹层。 */
    var scanSheet by mutableStateOf(false)
    /** 账单导入弹层。 */
    var billImport by mutableStateOf(false)
    /**
     * Set by openBillImport; null means the import overlay opened without a file.
     */
    var billImportUri: android.net.Uri? by mutableStateOf(null)
    /** 自动记账弹层。 */
    var autoLog by mutableStateOf(false)
    /** 省钱功能全屏。 */
    var savings by mutableStateOf(false)
    /** 成就全屏。 */
    var achievements by mutableStateOf(false)
    /** 月度总结全屏。 */
    var monthlySummary by mutableStateOf(false)
    /** 非 null = 总结页锁定到该月。 */
    var monthlySummaryMonthKey by mutableStateOf<String?>(null)
    /** 总结页展开的起始位置。 */
    var monthlySummaryAnchor by mutableStateOf<androidx.compose.ui.geometry.Rect?>(null)
    var monthlySummaryChevron by mutableStateOf<androidx.compose.ui.geometry.Offset?>(null)
    var monthlySummaryCover by mutableStateOf(false)
    /**
     * While true, an open monthly summary no longer counts toward shellCovered.
     */
    var monthlySummaryHeld by mutableStateOf(false)

    enum class SettingsPage { LEDGER, CATEGORIES, APPEARANCE, DATA, AI, ABOUT }

    /** 设置页当前选中的 kind。 */
    var settingsKind by mutableStateOf("expense")

    /** 设置二级页；null = 一级清单。 */
    var settingsPage by mutableStateOf<SettingsPage?>(null)

    /** 设置页搜索态。 */
    var settingsSearch by mutableStateOf(false)

    /**
     * Entering or leaving SETTINGS resets the sub-page and search mode, so settings always reopens
     * at the top-level list. For example, go(HOME) while on SETTINGS with page AI sets
     * settingsPage to null. Moving between two other tabs leaves both fields alone.
     */
    fun go(t: Tab) { if (t == Tab.SETTINGS || tab == Tab.SETTINGS) { settingsPage = null; settingsSearch = false }; tab = t }
    /** 跳进设置（可直接到二级页）。 */
    fun openSettings(page: SettingsPage? = null) { settingsPage = page; settingsSearch = false; tab = Tab.SETTINGS }
    /** 跳进设置并进入搜索态。 */
    fun openSettingsSearch() { settingsPage = null; settingsSearch = true; tab = Tab.SETTINGS }
    /** 设置页返回；true = 已在二级页内处理（分类页回到账本页，其余回一级清单）。 */
    fun settingsBack(): Boolean = settingsPage?.let {
        // Trace: CATEGORIES becomes LEDGER and returns true; any other page becomes null and
        // returns true; with no page set it returns false, so the caller handles back itself.
        settingsPage = if (it == SettingsPage.CATEGORIES) SettingsPage.LEDGER else null; true } ?: false

    /**
     * Every call overwrites all four fields, so omitted arguments reset them to their defaults.
     * monthlySummaryHeld is not touched here.
     */
    fun openMonthlySummary(
        monthKey: String? = null, anchor: androidx.compose.ui.geometry.Rect? = null,
        chevron: androidx.compose.ui.geometry.Offset? = null, cover: Boolean = false,
    ) {
        monthlySummaryMonthKey = monthKey
        monthlySummaryAnchor = anchor
        monthlySummaryChevron = chevron
        monthlySummaryCover = cover
        monthlySummary = true
    }

    fun openAdd(type: String = "expense") { entry = Entry(null, type) }
    /** 记账总入口：AI 开 → AI 弹层；关 → 手动记账。 */
    fun startEntry(type: String = "expense") {
        // The AI setting is read on every call, so a change made through openAiChat applies to the
        // next entry.
        if (plan.jiyiho.cn.tally.core.EntryModeSetting.ai) openAiEntry() else openAdd(type)
    }
    /** 首页快速记账入口，同 startEntry。 */
    fun openCapture(type: String, @Suppress("UNUSED_PARAMETER") payload: plan.jiyiho.cn.tally.screens.NavPayload) = startEntry(type)
    /** 打开 AI 记账弹层。 */
    fun openAiEntry() { aiEntry = true }
    /** 记账 sheet 改用 AI 对话：关掉 sheet，存下 AI 记账模式，打开 AI 记账弹层。 */
    fun openAiChat(context: android.content.Context) { closeEntry(); plan.jiyiho.cn.tally.core.EntryModeSetting.set(context, true); openAiEntry() }

    /** 记账 sheet 里在 [parent] 下新建子分类，沿用父级的类型、图标与颜色。 */
    suspend fun addChildCategory(parent: Category, name: String): Result<Category> {
        // A parent with an empty icon or color falls back to "tag" and to entry 5 of
        // settingsColorChoices.
        val icon = parent.icon.ifEmpty { "tag" }
        val color = parent.color.ifEmpty { settingsColorChoices[5] }
        // The draft is checked against the live Store.categories under the parent's type and id
        // before anything is written.
        val invalid = validateCategory(CategoryDraft(null, parent.type, name, icon, color, parent.id), Store.categories, null)
        // The "name" error is preferred; otherwise the first error found becomes the failure
        // message.
        if (invalid.isNotEmpty()) return Result.failure(IllegalArgumentException(invalid["name"] ?: invalid.values.first()))
        // The sort order comes from nextSortOrder over the parent's existing children, so the new
        // child is placed after its siblings.
        val created = Category(
            Store.newId(), name, parent.type, parent.id, icon, color,
            nextSortOrder(Store.categories, parent.type, parent.id), false, null,
        )
        // Any result other than Mutation.Failed counts as success, and the locally built category
        // is returned. An empty failure message is replaced with a fixed text.
        return when (val r = Store.upsertCategory(created)) {
            is Mutation.Failed -> Result.failure(IllegalStateException(r.message.ifEmpty { "保存失败，数据未改动" }))
            else -> Result.success(created)
        }
    }

    /** 记账 sheet 的保存结果：字段错误与总的失败原因，都空即已保存。 */
    data class EntrySave(val fieldErrors: Map<String, String>, val error: String?)

    // Saves run here, so the undo offered after a save still works once the sheet is gone.
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 记账 sheet 的保存：交给 entrySheetSubmit，等它写完后带回结果。 */
    suspend fun saveEntry(
        context: android.content.Context,
        requestId: String?,
        editing: Transaction?,
        prefill: AutoDraft?,
        aiDraft: AiEntryDraft?,
        parsed: Money.Parsed,
        account: Account?,
        type: String,
        occurredAt: Long,
        categoryId: String?,
        accountId: String?,
        fromId: String?,
        toId: String?,
        merchant: String,
        note: String,
        tagIds: List<String>,
        installment: InstallmentPlan?,
    ): EntrySave {
        /**
         * These states act as out-parameters: entrySheetSubmit writes field errors and the overall
         * error into them, and they are read after the jobs finish.
         */
        val errors = mutableStateOf<Map<String, String>>(emptyMap())
        val saveError = mutableStateOf<String?>(null)
        /**
         * The batch job is a child of the SupervisorJob-backed work scope, so launches inside it
         * outlive the sheet's own scope. A failing save also does not cancel other work in that
         * scope.
         */
        val batch = Job(work.coroutineContext[Job])
        /**
         * Null ids are passed as empty strings, and Nav itself is passed so the submit code can
         * use its methods.
         */
        entrySheetSubmit(
            parsed, account, editing, prefill, CoroutineScope(work.coroutineContext + batch), mutableStateOf(false), errors,
            mutableStateOf(type), mutableStateOf(occurredAt), mutableStateOf(categoryId.orEmpty()), mutableStateOf(accountId.orEmpty()),
            mutableStateOf(fromId.orEmpty()), mutableStateOf(toId.orEmpty()), mutableStateOf(note), mutableStateOf(merchant),
            mutableStateOf(tagIds), mutableStateOf(requestId.orEmpty()), mutableStateOf(installment), saveError, this, context, aiDraft,
        )
        /**
         * Only the batch's children are joined. batch is a plain Job that is never completed, so
         * joining batch itself would suspend forever.
         */
        batch.children.toList().forEach { it.join() }
        /**
         * An empty map together with a null error means the record was saved.
         */
        return EntrySave(errors.value, saveError.value)
    }

    /** 带图片打开 AI 记账弹层。 */
    fun openAiEntryWithImage(uri: android.net.Uri) { aiEntryIncoming = uri; aiEntry = true }
    /** 用 AI 草稿预填记账 sheet。 */
    fun openAiDraft(draft: AiEntryDraft) { entry = Entry(null, draft.type, aiDraft = draft) }
    /** 用通知草稿预填记账 sheet。 */
    fun openAutoDraft(d: AutoDraft) { entry = Entry(null, d.type, prefill = d) }
    /** 账单导入入口：uri 非 null = 带入的文件。 */
    fun openBillImport(uri: android.net.Uri? = null) { billImportUri = uri; billImport = true }
    /**
     * The sheet opens with the row's own type, not a default.
     */
    fun openEdit(row: Transaction) { entry = Entry(row, row.type) }
    fun closeEntry() { entry = null }

    var toast by mutableStateOf<Toast?>(null)
        private set
    /** toast 是否显示。 */
    var toastVisible by mutableStateOf(false)
        private set
    /**
     * Each call replaces the current toast and makes it visible again; dropToast only hides it and
     * leaves the object in place.
     */
    fun say(
        text: String,
        tone: ToastTone = ToastTone.NEUTRAL,
        action: (() -> Unit)? = null,
        actionLabel: String? = null,
        durationMs: Int = 3200,
    ) {
        // 新 toast 直接替换旧的。
        toast = Toast(text, tone, action, actionLabel, durationMs); toastVisible = true
    }
    /** 隐藏当前 toast。 */
    fun dropToast() { toastVisible = false }

    var modal by mutableStateOf<Modal?>(null)
    /**
     * Passing null closes the modal.
     */
    fun ask(m: Modal?) { modal = m }

    /** 外壳协程里未捕获的失败：以 toast 告知，不让进程崩溃。 */
    fun onFailure(result: () -> NotifyResult) {
        // The lambda is evaluated once, and r.ok selects the success or danger tone.
        val r = result()
        say(r.message, if (r.ok) ToastTone.SUCCESS else ToastTone.DANGER)
    }

    /** 关闭所有浮层/弹层。 */
    fun close() {
        // Sets each listed overlay field back to its closed value, including backupOverlay.
        modal = null; entry = null; aiEntry = false; aiEntryIncoming = null; detail = null; accountForm = null; accountNew = false
        categorySheet = null; templateSheet = false
        tagEdit = null; tagDelete = null
        webPage = null; autoBatch = null; repaymentReview = false; shareCard = false; shareReceiptOpen = false; shareReceiptRequest = null; sponsor = false; glassPreview = false; scanSheet = false; billImport = false; billImportUri = null; autoLog = false; savings = false; achievements = false; monthlySummary = false; monthlySummaryMonthKey = null; backupOverlay = BackupOverlay.NONE
    }
    /** 备份相关的全屏覆盖层；NONE = 无。 */
    var backupOverlay by mutableStateOf(BackupOverlay.NONE)
    /**
     * A single value means that at most one backup overlay can be shown at a time.
     */
    enum class BackupOverlay {
        NONE,
        BIND_CODE,
        DELETE_CLOUD,
        EXPORT_SEALED,
        PICK_IMPORT,
        CLEAR_DATA,
        SYNC_CONFLICT,
    }

    /**
     * Lists the same conditions as overlayOpenWithoutMonthly plus monthlySummary, so it equals
     * overlayOpenWithoutMonthly || monthlySummary.
     */
    val overlayOpen: Boolean
        get() = entry != null || aiEntry || detail != null || accountForm != null || accountNew || modal != null
            || categorySheet != null || templateSheet
            || tagEdit != null || tagDelete != null
            || webPage != null || autoBatch != null || repaymentReview || shareCard || shareReceiptOpen || sponsor || glassPreview
            || updateSheet || scanSheet || billImport || autoLog || savings || achievements || backupOverlay != BackupOverlay.NONE
            || monthlySummary

    /** 除月度总结外是否有 overlay 打开。 */
    val overlayOpenWithoutMonthly: Boolean
        get() = entry != null || aiEntry || detail != null || accountForm != null || accountNew || modal != null
            || categorySheet != null || templateSheet
            || tagEdit != null || tagDelete != null
            || webPage != null || autoBatch != null || repaymentReview || shareCard || shareReceiptOpen || sponsor || glassPreview
            || updateSheet || scanSheet || billImport || autoLog || savings || achievements || backupOverlay != BackupOverlay.NONE

    /** shell 是否被盖住：有其他 overlay，或月度总结打开且未 held。 */
    val shellCovered: Boolean get() = overlayOpenWithoutMonthly || (monthlySummary && !monthlySummaryHeld)

    /** 筛选 sheet 开关。 */
    var filtersOpen by mutableStateOf(false)
}
