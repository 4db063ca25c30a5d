/*
 * Store keeps the ledger's entities as Compose observable state and sends every change through one
 * write path. init opens the local Db on the IO dispatcher and runs initBroken on it. reload then
 * copies all eight collections into the state fields and increments dataVersion, and status ends
 * as READY or ERROR. Each public write wraps a Db call or a mutation object in write, which runs
 * it on IO, reloads, and notifies Sync only when the block returned null and markDirty is set. The
 * read helpers derive balances, savings figures and filtered lists from the current fields on
 * every call, without caching.
 */
package plan.jiyiho.cn.tally.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.AccountDraft
import plan.jiyiho.cn.tally.core.AchievementSummary
import plan.jiyiho.cn.tally.core.AppSettings
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.ClearSelection
import plan.jiyiho.cn.tally.core.DEFAULT_SETTINGS
import plan.jiyiho.cn.tally.core.DeletionImpact
import plan.jiyiho.cn.tally.core.ImportBatchSummary
import plan.jiyiho.cn.tally.core.ImportedBillRow
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.SavingsEntry
import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.core.SavingsGoalDraft
import plan.jiyiho.cn.tally.core.SavingsOverview
import plan.jiyiho.cn.tally.core.SavingsProgress
import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.core.TimeRange
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.TransactionDraft
import plan.jiyiho.cn.tally.core.accountDeletionImpact
import plan.jiyiho.cn.tally.core.accountMarkableMinor
import plan.jiyiho.cn.tally.core.achievementsOf
import plan.jiyiho.cn.tally.core.balancesByAccount
import plan.jiyiho.cn.tally.core.importAccountName
import plan.jiyiho.cn.tally.core.importAccountType
import plan.jiyiho.cn.tally.core.importBatches
import plan.jiyiho.cn.tally.core.savingsOverview
import plan.jiyiho.cn.tally.core.savingsProgressOf
import plan.jiyiho.cn.tally.core.toFinanceData
import plan.jiyiho.cn.tally.data.replaceAll as replaceAllIn
import java.util.UUID

/**
 * 只持有账本实体与界面状态。所有写操作统一异步执行，失败时返回原因并保持旧快照可见，
 * 避免界面提前显示一笔未真正保存的修改。
 */
object Store {
    /**
     * Stays null until init has opened the Db; requireDb reads it, and write turns its absence
     * into a Failed result.
     */
    private var db: Db? = null

    // ── 记录集合 ──
    var accounts by mutableStateOf(listOf<Account>()); private set
    /**
     * Each collection is replaced as a whole list by reload, because the setters are private, so
     * readers always see one consistent reload result.
     */
    var transactions by mutableStateOf(listOf<Transaction>()); private set
    var categories by mutableStateOf(listOf<Category>()); private set
    var tags by mutableStateOf(listOf<Tag>()); private set
    /**
     * When the Db returns no settings row, reload falls back to DEFAULT_SETTINGS here rather than
     * leaving a null.
     */
    var settings by mutableStateOf(DEFAULT_SETTINGS); private set
    var savingsGoals by mutableStateOf(listOf<SavingsGoal>()); private set
    var savingsEntries by mutableStateOf(listOf<SavingsEntry>()); private set

    /**
     * The only entity field with an internal setter, so other code in the module can assign it
     * too; reload still overwrites it with the stored value, null included.
     */
    var syncState by mutableStateOf<SyncState?>(null)
        internal set

    // ── 生命周期 ──
    var status by mutableStateOf(StoreStatus.LOADING); private set
    /**
     * Holds a readable reason only after init fails or after failExternally runs during loading;
     * init clears it when it starts.
     */
    var error by mutableStateOf<String?>(null); private set

    /**
     * 数据版本号——每次 reload 自增，供需要在数据变化时重算的地方判断是否陈旧。
     */
    var dataVersion by mutableStateOf(0)
        /**
         * Increases by exactly one per reload, including the reload after each successful write
         * block, so a stored copy that differs from this value means the state lists were replaced
         * since.
         */
        private set

    /** 打开本地库并装载快照；库操作在 IO 调度器上执行。 */
    suspend fun init(context: Context) {
        // Resetting both fields first lets init be called again after an earlier failure.
        status = StoreStatus.LOADING; error = null
        // 开库失败不静默吞掉，把真实异常落进 error。
        val opened = try {
            withContext(Dispatchers.IO) { initOpened(context) }
        } catch (t: Throwable) {
            // An open failure reports the exception's own message, not the describe format, and
            // uses the fixed text only when the message is null.
            status = StoreStatus.ERROR; error = t.message ?: "本地数据读取失败"; return
        }
        // db is assigned before initBroken and reload run, so it stays set even when one of them
        // fails and status becomes ERROR.
        db = opened
        try {
            // initBroken finishes before the first reload, so the loaded snapshot reflects
            // whatever it changed.
            withContext(Dispatchers.IO) { initBroken(opened) }
            reload(opened)
        } catch (e: Throwable) {
            status = StoreStatus.ERROR; error = describe(e); return
        }
        // READY is reached only after both initBroken and reload have returned without throwing.
        status = StoreStatus.READY
    }

    /** 记录未捕获的异常；仍在加载时把原因落进界面状态。 */
    fun failExternally(e: Throwable) {
        // Every uncaught exception is logged, whatever the current status.
        Log.e("TallyStore", "未捕获异常", e)
        // Once status is READY or ERROR, the UI state is left alone and the exception is only
        // logged.
        if (status == StoreStatus.LOADING) {
            status = StoreStatus.ERROR
            error = describe(e)
        }
    }

    /** 把错误压成一行能看到的原因：最内层根因 + 落在我们代码里的第一帧。 */
    private fun describe(e: Throwable): String {
        // Follows cause links to the innermost throwable; last() cannot fail because the sequence
        // always starts with e itself.
        val root = generateSequence(e) { it.cause }.last()
        // The frame is searched in the outer exception's stack, not the root's, and site stays
        // empty when no frame is in the app's package.
        val frame = e.stackTrace.firstOrNull { it.className.startsWith("plan.jiyiho.cn.tally") }
        val site = if (frame == null) "" else " @ ${frame.methodName}"
        // For a root IllegalStateException with message "x" and a matching frame in reload, the
        // text ends with "IllegalStateException: x @ reload".
        return "本地数据读取失败：${root.javaClass.simpleName}: ${root.message}$site"
    }

    private suspend fun reload(handle: Db) {
        // Every table is read in one IO call before any field is assigned, so a throwing
        // reloadStore leaves all previous lists visible.
        val all = withContext(Dispatchers.IO) { reloadStore(handle) }
        accounts = all.a
        transactions = all.t
        categories = all.c
        tags = all.g
        savingsGoals = all.sg
        savingsEntries = all.se
        settings = all.s ?: DEFAULT_SETTINGS
        syncState = all.y
        // Incremented last, after every field holds the new data.
        dataVersion++
    }

    /**
     * The thrown exception is caught by write, so callers get a Failed result instead.
     */
    private fun requireDb(): Db = db ?: throw IllegalStateException("账本还没打开")

    /** 当前快照 */
    val snapshot: Snapshot
        get() = Snapshot(accounts, transactions, categories, tags, settings, savingsGoals, savingsEntries)

    /** 各账户当前余额 */
    fun balances(): Map<String, Long> = balancesByAccount(snapshot.toFinanceData())

    // ── 写操作帮手 ──

    fun newId(): String = UUID.randomUUID().toString()

    // ── 账户 ──

    /** 新建账户。保存前先校验草稿，通过后才写入。 */
    suspend fun addAccount(draft: Account): Mutation =
        validateThen(toAccountDraft(draft), selfId = null) { db ->
            db.addAccount(draft)
        }

    /**
     * Unlike addAccount, this path does not pass through validateThen; whatever the mutation
     * object returns becomes the Mutation result.
     */
    suspend fun updateAccount(next: Account): Mutation = write { db ->
        UpdateAccountMutation(next)(db)
    }

    /**
     * Db.archiveAccount takes the flag before the id, the reverse of this method's parameter
     * order.
     */
    suspend fun archiveAccount(id: String, archived: Boolean): Mutation = write { db ->
        db.archiveAccount(archived, id)
    }

    /** 删除账户影响 */
    fun deletionImpact(accountId: String): DeletionImpact =
        accountDeletionImpact(snapshot.toFinanceData(), accountId, savingsGoals, savingsEntries)

    /** 删除账户；cascadeTransactions 决定是否连带处理引用它的流水 */
    suspend fun deleteAccount(id: String, cascadeTransactions: Boolean): Mutation = write { db ->
        db.deleteAccount(id, cascadeTransactions)
    }

    // ── 流水 ──

    suspend fun addTransaction(draft: Transaction): Mutation = write { db ->
        db.addTransaction(draft)
    }

    /**
     * The mutation object's return value, null or a result, is handed to write unchanged.
     */
    suspend fun updateTransaction(next: Transaction): Mutation = write { db ->
        UpdateTransactionMutation(next)(db)
    }

    /**
     * Deletion and restore share mutateLocal and differ only in the deleted flag, true here and
     * false below.
     */
    suspend fun deleteTransaction(id: String): Mutation = mutateLocal(id, true)

    suspend fun restoreTransaction(id: String): Mutation = mutateLocal(id, false)

    /** 分期：结清某一期 */
    suspend fun settleInstallment(purchaseId: String, periodIndex: Int, fromAccountId: String): Mutation = write { db ->
        SettleInstallmentMutation(purchaseId, periodIndex, fromAccountId)(db)
    }

    /** 设置/解除分期 */
    suspend fun setInstallmentPlan(purchaseId: String, plan: InstallmentPlan?): Mutation = write { db ->
        db.setInstallmentPlan(plan, purchaseId)
    }

    /** 从某一期起把分期重新拆分 */
    suspend fun createResplit(
        purchaseId: String,
        periodIndex: Int,
        newPeriodCount: Int,
        firstDueAt: Long,
        feeMinor: Long = 0L,
    ): Mutation = write { db ->
        db.createResplit(purchaseId, periodIndex, feeMinor, newPeriodCount, firstDueAt)
    }

    /** 新计划里沿用旧计划同期号已还的标记（还款时间与还款流水）。 */
    internal fun mergeInstallmentPaidFlags(old: InstallmentPlan?, next: InstallmentPlan?): InstallmentPlan? {
        // With no old plan, the new plan is returned as given; with no new plan, the result is
        // null whatever the old plan held.
        old ?: return next
        next ?: return null
        // Old periods are keyed by index; if two share an index, associateBy keeps the last one.
        val previous = old.periods.associateBy { it.index }
        return next.copy(
            periods = next.periods.map { p ->
                val q = previous[p.index]
                // Only periods whose old counterpart has a repayment_id take its paid_at and
                // repayment_id. For example, with old period 1 repaid by r1 and period 2 unpaid,
                // new periods 1 to 3 give period 1 r1 and its paid time, while 2 and 3 stay as in
                // next.
                if (q?.repayment_id != null) p.copy(paid_at = q.paid_at, repayment_id = q.repayment_id) else p
            }
        )
    }

    /**
     * The map is keyed by currency code and gives the source account for each currency; the
     * conversion itself happens in the Db call.
     */
    suspend fun convertIncomesToRepayments(
        ids: List<String>,
        sourceAccountIdByCurrency: Map<String, String>,
    ): Mutation = write { db ->
        db.convertIncomesToRepayments(ids, sourceAccountIdByCurrency)
    }

    /** 标记/取消某笔流水的「最爱」星标 */
    suspend fun setTxnFavorite(id: String, favorite: Boolean): Mutation = write { db ->
        db.setTxnFavorite(favorite, id)
    }

    /** 某账户当前余额（无则 null，区分「未记录」与 0） */
    fun balanceOf(accountId: String): Long? = balancesByAccount(snapshot.toFinanceData())[accountId]

    /** 把当前余额校准到目标值 */
    suspend fun calibrateBalance(accountId: String, targetMinor: Long, note: String?): Mutation = write { db ->
        db.calibrateBalance(targetMinor, accountId, note.orEmpty())
    }

    // ── 攒标 ──

    /** 攒标总览 */
    fun savingsOverview(): SavingsOverview =
        savingsOverview(savingsGoals, savingsEntries)

    /** 成就统计 */
    fun achievements(): AchievementSummary =
        achievementsOf(transactions, savingsGoals, savingsEntries, System.currentTimeMillis())

    /** 单标进度 */
    fun savingsProgress(goalId: String): SavingsProgress? =
        savingsGoals.firstOrNull { it.id == goalId }?.let { savingsProgressOf(it, savingsEntries) }

    /** 某账户当前还可标记的金额 */
    fun accountMarkable(accountId: String): Long =
        accountMarkableMinor(accountId, balances(), savingsGoals, savingsEntries)

    /**
     * The default id is generated once per call, so a caller that passes its own id knows the
     * goal's key before the write finishes.
     */
    suspend fun addSavingsGoal(draft: SavingsGoalDraft, id: String = newId()): Mutation = write { db ->
        db.addSavingsGoal(draft, id)
    }

    /**
     * The id comes second in the mutation's constructor, after the draft.
     */
    suspend fun updateSavingsGoal(id: String, draft: SavingsGoalDraft): Mutation = write { db ->
        UpdateSavingsGoalMutation(draft, id)(db)
    }

    suspend fun deleteSavingsGoal(id: String): Mutation = write { db ->
        db.deleteSavingsGoal(id)
    }

    /** 往某个攒标目标存入/取出。 */
    suspend fun depositToSavings(
        goalId: String,
        amountMinor: Long,
        requestId: String? = null,
    ): Mutation = writeSavingsEntry(goalId, amountMinor, requestId, deposit = true)

    /**
     * Shares writeSavingsEntry with the deposit path; only the deposit flag differs, and requestId
     * is passed through unchanged.
     */
    suspend fun withdrawFromSavings(
        goalId: String,
        amountMinor: Long,
        requestId: String? = null,
    ): Mutation = writeSavingsEntry(goalId, amountMinor, requestId, deposit = false)

    /**
     * One helper builds the entry mutation for both directions, so both go through the same write
     * and reload path.
     */
    private suspend fun writeSavingsEntry(
        goalId: String,
        amountMinor: Long,
        requestId: String?,
        deposit: Boolean,
    ): Mutation = write { db ->
        WriteSavingsEntryMutation(requestId, goalId, amountMinor, deposit)(db)
    }

    // ── 账单导入 ──

    /** 已导入批次的摘要 */
    fun importBatchSummaries(): List<ImportBatchSummary> = importBatches(transactions)

    /** 把解析好的账单明细写入账本。 */
    suspend fun importBill(
        rows: List<ImportedBillRow>,
        accountByMethod: Map<String, String>,
        categoryIdByType: Map<String, String>,
        batchName: String,
        categoryIdByRow: Map<String, String> = emptyMap(),
    ): Mutation = write { db ->
        db.importBill(rows, batchName, accountByMethod, categoryIdByRow, categoryIdByType)
    }

    /** 按支付方式自动建一个导入用账户（名称避开未归档账户的重名）。 */
    internal fun autoAccountFor(method: String, existing: List<Account>): Account {
        // A single timestamp fills both of the last two constructor arguments, so the new
        // account's two time fields start out equal.
        val now = System.currentTimeMillis()
        // Only names of accounts with no archived_at are passed in, so an archived account's name
        // can be reused; the account gets currency CNY and an opening value of 0.
        return Account(
            newId(), importAccountName(method, existing.filter { it.archived_at == null }.map { it.name }),
            importAccountType(method), "CNY", 0,
            null, true, true,
            null, now, now,
        )
    }

    /** 撤销一次账单导入批次 */
    suspend fun deleteImportBatch(batchId: String): Mutation = write { db ->
        db.deleteImportBatch(batchId)
    }

    // ── 分录内部帮手 ──

    /** 删除/恢复一笔流水 */
    private suspend fun mutateLocal(id: String, deleted: Boolean): Mutation = write { db ->
        mutateLocalMutation(db, deleted, id)
    }

    // ── 分类 / 标签 ──

    suspend fun upsertCategory(row: Category): Mutation = write { db ->
        UpsertCategoryMutation(row)(db)
    }

    /** 批量写入分类 */
    suspend fun upsertCategories(rows: List<Category>): Mutation = write { db ->
        UpsertCategoriesMutation(rows)(db)
    }

    /** 归档/取消归档分类 */
    suspend fun setCategoryArchived(id: String, archived: Boolean): Mutation = write { db ->
        db.setCategoryArchived(archived, id)
    }

    /** 删除分类 */
    suspend fun deleteCategory(id: String): Mutation = write { db ->
        db.deleteCategory(id)
    }

    /** 同级分类上下移一位 */
    suspend fun moveCategory(id: String, up: Boolean): Mutation = write { db ->
        moveCategoryMutation(db, up, id)
    }

    /** 按给定的 id 顺序重排分类 */
    suspend fun reorderCategories(orderedIds: List<String>): Mutation = write { db ->
        db.reorderCategories(orderedIds)
    }

    suspend fun upsertTag(row: Tag): Mutation = write { db ->
        UpsertTagMutation(row)(db)
    }

    /** 删除标签 */
    suspend fun removeTag(id: String): Mutation = write { db ->
        removeTagMutation(db, id)
    }

    // ── 设置 ──

    suspend fun patchSettings(next: AppSettings): Mutation = write { db ->
        patchSettingsMutation(db, next)
    }

    /** 覆盖分类预算表 */
    suspend fun setCategoryBudgets(next: Map<String, Long>): Mutation = write { db ->
        db.setCategoryBudgets(next)
    }

    // ── 整库替换 ──

    /**
     * 用一份快照整体替换实体数据；markDirty 决定写入成功后是否通知同步。
     */
    suspend fun replaceAll(next: Snapshot, markDirty: Boolean = true): Mutation = write(markDirty = markDirty) { db ->
        db.replaceAllIn(next)
    }

    /** 载入演示数据 */
    suspend fun loadDemo(): Mutation = write { db ->
        db.loadDemo()
    }

    /** 按选择清空数据，不通知同步 */
    suspend fun clearSelected(selection: ClearSelection): Mutation = write(markDirty = false) { db ->
        db.clearSelected(selection)
    }

    suspend fun writeSyncState(next: SyncState?): Mutation = write(markDirty = false) { db ->
        WriteSyncStateMutation(next)(db)
    }

    /**
     * 写入口：在 IO 调度器上执行写入，再重新读取快照。写入返回 null 且 markDirty 时
     * 通知同步；抛错时返回失败结果，界面保留旧快照。
     */
    private suspend fun write(
        markDirty: Boolean = true,
        block: suspend (Db) -> Mutation?,
    ): Mutation {
        val handle = try {
            requireDb()
        } catch (_: Throwable) {
            // A missing Db returns this fixed message, and neither reload nor Sync runs.
            return Mutation.Failed("本地数据还没准备好，请稍后重试")
        }
        return try {
            // The block runs on the IO dispatcher; the state fields are only assigned afterwards,
            // by reload.
            val result = withContext(Dispatchers.IO) {
                block(handle)
            }
            // Reload happens only after the block returns; if the block throws, reload is skipped
            // and the old lists stay on screen.
            reload(handle)
            // A non-null result, such as a Failed from validation, suppresses the Sync notice even
            // when markDirty is true, although the reload has already run.
            if (result == null && markDirty) Sync.onLocalWrite()
            // A null result from the block is reported as Mutation.Ok.
            result ?: Mutation.Ok
        } catch (e: Exception) {
            // Exceptions thrown by the block or by the following reload both end up here, carrying
            // the exception's message or the fixed text.
            Mutation.Failed(e.message ?: "写入失败，本机数据未改动")
        }
    }

    /** 先校验账户草稿，通过后再执行写入。 */
    private suspend fun validateThen(
        draft: AccountDraft,
        selfId: String?,
        block: suspend (Db) -> Unit,
    ): Mutation = write { db ->
        ValidateThenMutation(draft, selfId, block)(db)
    }

    /** 首条错误 → 写入失败态（附全部错误），无错误 → null（通过） */
    internal fun firstError(errors: Map<String, String>): Mutation? {
        // The first entry in the map's iteration order decides the message; an empty map returns
        // null, which callers treat as a pass.
        val entry = errors.entries.firstOrNull() ?: return null
        // The Failed result carries the first message, the whole error map, and the key of the
        // field that failed first.
        return Mutation.Failed(entry.value, errors, entry.key)
    }

    /** 模型账户 → 校验草稿 */
    internal fun toAccountDraft(a: Account) = with(a) { AccountDraft(
        name, type, currency,
        opening_balance_minor, credit_limit_minor,
        include_in_assets, include_in_net_worth,
        tag_ids, billing_day, repayment_day,
    ) }

    /** 模型流水 → 录入草稿（去掉 id/时间戳） */
    internal fun toDraft(t: Transaction) = with(t) { TransactionDraft(
        type, amount_minor, occurred_at,
        category_id, account_id, from_account_id,
        to_account_id, merchant, note,
        tag_ids, installment,
    ) }

    /** 有效流水：时间范围可选 */
    fun liveInRange(range: TimeRange?): List<Transaction> =
        transactions.filter {
            // The range is half-open: with start 1000 and end 2000, a transaction at 1000 is kept
            // and one at 2000 is dropped; a null range keeps every live transaction.
            it.live &&
            (range == null || (it.occurred_at >= range.start && it.occurred_at < range.end))
        }

    /** reload 一次取回的八份数据 */
    internal data class Eight(
        val a: List<Account>,
        val t: List<Transaction>,
        val c: List<Category>,
        val g: List<Tag>,
        val sg: List<SavingsGoal>,
        val se: List<SavingsEntry>,
        val s: AppSettings?,
        val y: SyncState?,
    )
}
