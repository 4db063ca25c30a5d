package plan.jiyiho.cn.tally.data

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.tally.core.Clear
import plan.jiyiho.cn.tally.core.ClearSelection
import plan.jiyiho.cn.tally.core.Crypto
import plan.jiyiho.cn.tally.core.Envelope
import plan.jiyiho.cn.tally.core.Merge
import plan.jiyiho.cn.tally.core.MergePlan
import plan.jiyiho.cn.tally.core.MergeResult
import plan.jiyiho.cn.tally.core.MergeSide
import plan.jiyiho.cn.tally.core.Snapshot
import plan.jiyiho.cn.tally.core.SyncCode
import plan.jiyiho.cn.tally.core.SyncEnvelope
import plan.jiyiho.cn.tally.core.SyncPlan
import plan.jiyiho.cn.tally.core.backupFileName
import plan.jiyiho.cn.tally.core.parseBackup
import plan.jiyiho.cn.tally.core.serializeBackup

/**
 * Opt-in encrypted cloud sync and backup for the local ledger. An unbound
 * user keeps a purely local ledger; bound state adds pushing and pulling a
 * sealed copy of the same ledger.
 */
object Sync {

    private const val AUTO_PUSH_DELAY_MS = 4_000L

    enum class Phase { OFF, BUSY, IDLE, CONFLICT, ERROR }

    /**
     * Which direction a prepared merge is heading. SYNC keeps the merged
     * result local for a later upload; UPLOAD adopts the cloud as the base and
     * pushes the merged result; DOWNLOAD adopts the merged result locally and
     * does not push.
     */
    enum class MergeIntent { NONE, SYNC, UPLOAD, DOWNLOAD }

    data class View(
        val phase: Phase = Phase.OFF,
        val message: String = "",
        val remoteRevision: Long = 0,
        val localRevision: Long = 0,
        val dirty: Boolean = false,
        // A prepared item merge awaiting per-item decisions.
        val plan: MergePlan? = null,
        val intent: MergeIntent = MergeIntent.NONE
    )

    var view by mutableStateOf(View()); private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pendingAutoPush: Job? = null
    private var appContext: Context? = null

    fun init(context: Context) { appContext = context.applicationContext }

    fun bound(): Boolean = Store.syncState != null
    fun code(): String = Store.syncState?.code ?: ""
    /**
     * An unbound state reports auto push as on.
     */
    fun autoPush(): Boolean = Store.syncState?.autoPush ?: true

    // ── create / bind / pull ────────────────────────────────────────────────

    fun createSpace() {
        if (bound()) return
        // The time is taken at the call, not when the coroutine runs.
        val createdAt = System.currentTimeMillis()
        scope.launch {
            val state = SyncState(
                code = SyncCode.generate(),
                endpoint = "https://sync.example/Tally/api/sync.php",
                lastRevision = 0,
                dirtySince = if (hasOwnData()) createdAt else null,
                lastSyncAt = null,
                autoPush = true
            )
            Store.writeSyncState(state)
            // Any saved base belonged to the previous space; a new space has no common ancestor
            // with it.
            clearBase()
        }
        view = View(Phase.IDLE, "已生成云端密钥，现在可以上传第一份")
    }

    suspend fun bind(input: String) {
        val code = SyncCode.normalize(input)
        if (!SyncCode.isValid(code)) {
            view = View(Phase.ERROR, "这串密钥不对：只允许字母数字（不含 I O L 0 1），共 22 位")
            return
        }
        val state = SyncState(
            code = code,
            endpoint = "https://sync.example/Tally/api/sync.php",
            lastRevision = 0,
            dirtySince = if (hasOwnData()) System.currentTimeMillis() else null,
            lastSyncAt = null,
            autoPush = true
        )
        Store.writeSyncState(state)
        // A base from another code would make the merge diff against unrelated content.
        clearBase()
        view = View(Phase.IDLE, "已绑定，正在看云端有什么")
        refresh()
    }

    suspend fun unbind() {
        // Cancels first so a debounced push cannot fire during unbinding.
        pendingAutoPush?.cancel()
        Store.writeSyncState(null)
        clearBase()
        view = View(Phase.OFF, "已解绑，云端那份仍在")
    }

    suspend fun deleteRemote() {
        val state = Store.syncState ?: return
        view = View(Phase.BUSY, "正在删除云端数据…")
        when (val r = SyncClient.delete(state.code)) {
            is SyncClient.Out.Deleted -> {
                // The binding is dropped only after the cloud confirms the delete; on failure the
                // binding stays.
                Store.writeSyncState(null)
                clearBase()
                view = View(Phase.OFF, "云端数据已删除，本机账本保留")
            }
            is SyncClient.Out.Failed -> view = View(Phase.ERROR, r.message)
            else -> view = View(Phase.ERROR, "删除没有成功，请稍后再试")
        }
    }

    suspend fun setAutoPush(on: Boolean) {
        val s = Store.syncState ?: return
        Store.writeSyncState(s.copy(autoPush = on))
        if (!on) pendingAutoPush?.cancel()
    }

    /**
     * Clear the selected local data. If something is left, it is treated as a
     * local write; if the ledger is now empty, the sync state forgets its
     * revision and base so the cloud copy can be restored.
     */
    suspend fun clearLocal(selection: ClearSelection): Mutation {
        // Stops a queued push from uploading while the clear is in progress.
        pendingAutoPush?.cancel()
        val m = Store.clearSelected(selection)
        if (m is Mutation.Failed) {
            view = View(Phase.ERROR, m.message)
            return m
        }
        val state = Store.syncState
        // Leftover data is a normal local edit and is synced like one.
        if (!Clear.isEmpty(Store.snapshot)) {
            if (state != null) {
                onLocalWrite()
                view = View(Phase.IDLE,
                    if (state.autoPush) "已清除所选数据，4 秒后自动上传"
                    else "已清除所选数据；自动上传已关闭，可在云同步里手动上传",
                    remoteRevision = view.remoteRevision, dirty = true)
            }
            return m
        }
        if (state == null) {
            view = View(Phase.OFF)
            return m
        }
        // An emptied ledger must not be auto-pushed. With no pending edit, flushNow never fires,
        // and revision 0 means any cloud revision is newer than the local base.
        Store.writeSyncState(state.copy(lastRevision = 0, dirtySince = null))
        clearBase()
        view = View(Phase.IDLE,
            if (state.lastRevision > 0) "本机账本已清空；云端副本还在，点「立即同步」可从云端恢复"
            else "本机账本已清空",
            remoteRevision = state.lastRevision)
        return m
    }

    /** Track local writes -> mark dirty, schedule the debounced silent push. */
    fun onLocalWrite() {
        val s = Store.syncState ?: return
        // Only the first write since the last push stamps dirtySince, so it always holds the
        // oldest unpushed edit.
        if (s.dirtySince == null) {
            val now = System.currentTimeMillis()
            scope.launch { Store.writeSyncState(s.copy(dirtySince = now)) }
            view = view.copy(dirty = true)
        }
        // Every write restarts the 4 s debounce, so a burst of edits becomes a single push 4 s
        // after the last one.
        if (s.autoPush) scheduleAutoPush()
    }

    private fun scheduleAutoPush() {
        // Cancelling the previous job is what makes this a debounce.
        pendingAutoPush?.cancel()
        pendingAutoPush = scope.launch { delay(AUTO_PUSH_DELAY_MS); flushNow() }
    }

    /** Push the pending edit right now. */
    fun flushNow() {
        pendingAutoPush?.cancel()
        val s = Store.syncState ?: return
        // The automatic path needs both a pending edit and auto push turned on; pushNow ignores
        // both.
        if (s.dirtySince != null && s.autoPush) scope.launch { push(s) }
    }

    /**
     * Only accounts and transactions count as own data.
     */
    internal fun hasOwnData(): Boolean =
        Store.transactions.isNotEmpty() || Store.accounts.isNotEmpty()

    // ── the actual transport steps ──────────────────────────────────────────

    suspend fun pushNow() { val s = Store.syncState ?: return; push(s) }

    internal suspend fun push(state: SyncState) {
        view = View(Phase.BUSY, "正在加密并上传…", dirty = state.dirtySince != null)
        // The snapshot is read once so the uploaded container and the base saved after success are
        // the same content, even if the ledger changes while the upload is in flight.
        val snapshot = Store.snapshot
        // Packing runs off the main thread; on failure nothing is sent.
        val container = runCatching {
            withContext(Dispatchers.Default) { sealContainer(snapshot, state) }
        }.getOrElse {
            view = View(Phase.ERROR, "账本打包失败：${it.message ?: it.javaClass.simpleName}",
                dirty = state.dirtySince != null)
            return
        }
        // Single-envelope upload limit of the cloud (8 MiB).
        if (Envelope.base64ByteLength(container) > 8_388_608L) {
            view = View(Phase.ERROR,
                "这份账本超过云端单包上限，先用备份文件迁移", dirty = true)
            return
        }
        val envelope = SyncEnvelope(
            container = container,
            createdAt = System.currentTimeMillis(),
            backupVersion = 1,
            appVersion = appVersion()
        )
        // lastRevision is sent as the expected base; the cloud answers "conflict" when it already
        // holds a newer revision.
        when (val r = SyncClient.put(state.code, envelope, state.lastRevision)) {
            is SyncClient.Out.Put -> {
                // Re-reads the stored state so a change to autoPush made during the upload is not
                // lost.
                // An edit made while the upload was in flight keeps the state dirty.
                val cur = Store.syncState ?: state
                val s = cur.copy(
                    lastRevision = r.revision,
                    dirtySince = if (Merge.sameContent(snapshot, Store.snapshot)) null
                                 else cur.dirtySince ?: System.currentTimeMillis(),
                    lastSyncAt = System.currentTimeMillis())
                Store.writeSyncState(s)
                saveBase(state.code, r.revision, snapshot)
                view = View(Phase.IDLE, "已上传到云端（第 ${r.revision} 版）",
                    remoteRevision = r.revision, dirty = s.dirtySince != null)
            }
            is SyncClient.Out.Failed -> {
                if (r.code == "conflict") {
                    // The cloud moved on since our base: fetch the newer
                    // revision and merge it with the local edit instead of
                    // overwriting it.
                    val s = Store.syncState ?: state
                    // The conflict revision only feeds the progress message; fetchAndPrepare
                    // merges whatever revision the following get returns, so the fallback of 0
                    // cannot become the new base.
                    fetchAndPrepare(s, r.conflictRevision ?: 0, MergeIntent.SYNC)
                } else {
                    view = View(Phase.ERROR, r.message, dirty = state.dirtySince != null)
                }
            }
            else -> view = View(Phase.ERROR, "上传没有回音，请稍后再试")
        }
    }

    suspend fun pullNow() {
        val state = Store.syncState ?: return
        view = View(Phase.BUSY, "正在从云端下载…")
        when (val r = SyncClient.get(state.code)) {
            is SyncClient.Out.Got -> {
                // openCloud has already set the error view when it returns null.
                val remote = openCloud(state, r.envelope) ?: return
                applyRemote(state, remote, r.revision,
                    "已用云端那份覆盖本机")
            }
            is SyncClient.Out.Failed -> view = View(Phase.ERROR, r.message)
            else -> view = View(Phase.ERROR, "云端没返回内容")
        }
    }

    /** Decrypt and parse a remote container; null (with an error view) on failure. */
    private suspend fun openCloud(state: SyncState, envelope: SyncEnvelope): Snapshot? {
        val plain = runCatching {
            // A wrong key and a damaged blob get different messages; in both cases the local
            // ledger is untouched.
            withContext(Dispatchers.Default) { openCloudPlain(envelope, state) }
        }.getOrElse { e ->
            val msg = if (e is Crypto.CryptoPasswordException) "这份云端数据不是当前这把密钥加密的，本机账本未改动"
                      else "云端数据解不开，本机账本未改动"
            view = View(Phase.ERROR, msg)
            return null
        }
        return runCatching {
            // Parsing is separate from decryption so a validation failure is reported as such.
            withContext(Dispatchers.Default) { parseBackup(plain).snapshot }
        }.getOrElse { e ->
            view = View(Phase.ERROR, "云端那份读不过校验：${e.message ?: "格式不对"}。本机账本未改动")
            null
        }
    }

    /** Replace the local ledger with a verified remote snapshot and adopt it as the base. */
    private suspend fun applyRemote(
        state: SyncState, remote: Snapshot, revision: Long, prefix: String
    ) {
        // Sync replaces the ledger with markDirty = false; restoreFrom calls replaceAll without
        // that argument.
        when (val m = Store.replaceAll(remote, markDirty = false)) {
            is Mutation.Failed -> { view = View(Phase.ERROR, m.message); return }
            else -> {}
        }
        // The base is saved only after the local replace succeeded, so it never describes data
        // that was not applied.
        saveBase(state.code, revision, remote)
        Store.writeSyncState(state.copy(
            lastRevision = revision, dirtySince = null, lastSyncAt = System.currentTimeMillis()))
        view = View(Phase.IDLE, "$prefix（第 $revision 版：${summaryOf(remote)}）",
            remoteRevision = revision)
    }

    private fun summaryOf(s: Snapshot) = "${s.accounts.size} 个账户 · ${s.transactions.size} 笔账单"

    fun autoRefreshOnLaunch() {
        if (!bound()) return
        // Skips the launch refresh while another operation is running.
        if (view.phase == Phase.BUSY) return
        scope.launch { refresh() }
    }

    /**
     * Check the cloud status against the local sync state and pull, push,
     * merge or report accordingly.
     */
    suspend fun refresh() {
        val state = Store.syncState ?: return
        when (val r = SyncClient.stat(state.code)) {
            is SyncClient.Out.Stat -> {
                val plan = Envelope.planSync(
                    state.lastRevision, state.dirtySince != null, r.info)
                when (plan) {
                    is SyncPlan.Pull -> pullNow()
                    is SyncPlan.Push -> push(state.copy(lastRevision = plan.baseRevision))
                    is SyncPlan.Conflict -> {
                        // Fetch the remote into the item-level merge; a pending
                        // local edit keeps the merged result local (SYNC).
                        fetchAndPrepare(state, plan.remoteRevision,
                            if (state.dirtySince != null) MergeIntent.SYNC else MergeIntent.DOWNLOAD)
                    }
                    is SyncPlan.Noop -> view = View(
                        Phase.IDLE, plan.reason,
                        remoteRevision = r.info?.revision ?: 0,
                        dirty = state.dirtySince != null)
                }
            }
            is SyncClient.Out.Failed -> view = View(Phase.ERROR, r.message)
            else -> view = View(Phase.ERROR, "问不到云端状态")
        }
    }

    /**
     * Manual upload. Pushes when the cloud has not moved past the local base;
     * when both sides changed, merges item by item with [MergeIntent.UPLOAD].
     */
    suspend fun uploadNow() {
        val state = Store.syncState ?: return
        pendingAutoPush?.cancel()
        if (!hasOwnData()) {
            view = View(Phase.IDLE, "本机还没有账户或账单，没有可上传的内容")
            return
        }
        view = View(Phase.BUSY, "正在核对云端版本…", dirty = state.dirtySince != null)
        when (val stat = SyncClient.stat(state.code)) {
            is SyncClient.Out.Stat -> {
                val info = stat.info
                when {
                    // An empty cloud accepts a first upload against revision 0.
                    info == null -> push(state.copy(lastRevision = 0))
                    info.revision == state.lastRevision && state.dirtySince != null ->
                        push(state)
                    info.revision == state.lastRevision -> view = View(
                        Phase.IDLE,
                        "本机和云端都是第 ${info.revision} 版，没有要上传的改动",
                        remoteRevision = info.revision,
                        localRevision = state.lastRevision
                    )
                    // Remote ahead with nothing local to send: a download is offered but not
                    // started.
                    info.revision > state.lastRevision && state.dirtySince == null -> view = View(
                        Phase.IDLE,
                        "云端已经到第 ${info.revision} 版，本机没有改动；要从云端取回请点「下载云端」",
                        remoteRevision = info.revision, localRevision = state.lastRevision
                    )
                    else -> fetchAndPrepare(state, info.revision, MergeIntent.UPLOAD)
                }
            }
            is SyncClient.Out.Failed -> view = View(Phase.ERROR, stat.message)
            else -> view = View(Phase.ERROR, "问不到云端状态")
        }
    }

    /**
     * Manual download. With no local edit pending, replaces the local ledger
     * with the verified cloud copy; with a pending edit it merges item by item
     * with [MergeIntent.DOWNLOAD] instead of silently replacing.
     */
    suspend fun downloadNow() {
        val state = Store.syncState ?: return
        pendingAutoPush?.cancel()
        view = View(Phase.BUSY, "正在从云端下载…", dirty = state.dirtySince != null)
        when (val r = SyncClient.get(state.code)) {
            is SyncClient.Out.Got -> {
                val remote = openCloud(state, r.envelope) ?: return
                // A pending local edit is never silently overwritten; it goes through the merge
                // instead.
                if (state.dirtySince == null) {
                    applyRemote(state, remote, r.revision, "已把云端下载到本机")
                } else {
                    prepareMerge(state, remote, r.revision, MergeIntent.DOWNLOAD)
                }
            }
            is SyncClient.Out.Failed -> view = View(
                Phase.ERROR,
                if (r.code == "empty") "云端还没有数据；点「上传本机」建第一份" else r.message,
                dirty = state.dirtySince != null
            )
            else -> view = View(Phase.ERROR, "云端没返回内容")
        }
    }

    // ── item-level merge ────────────────────────────────────────────────────

    /**
     * Fetch and open the remote revision, then prepare an item-level merge of
     * it with the local ledger carrying [intent].
     */
    private suspend fun fetchAndPrepare(state: SyncState, conflictRevision: Long, intent: MergeIntent) {
        view = View(Phase.BUSY, "正在取回云端第 $conflictRevision 版做逐项比对…",
            remoteRevision = conflictRevision, localRevision = state.lastRevision,
            dirty = state.dirtySince != null)
        when (val r = SyncClient.get(state.code)) {
            is SyncClient.Out.Got -> {
                val remote = openCloud(state, r.envelope) ?: return
                prepareMerge(state, remote, r.revision, intent)
            }
            is SyncClient.Out.Failed -> view = View(
                Phase.ERROR,
                if (r.code == "empty") "云端那一格是空的，本机数据没有改动" else r.message,
                dirty = state.dirtySince != null
            )
            else -> view = View(Phase.ERROR, "云端没返回内容")
        }
    }

    /**
     * Plan a three-way merge of the last-seen base, the local ledger and the
     * remote snapshot. Conflicts park the plan in CONFLICT for per-item
     * decisions; a clean merge is applied right away.
     */
    private suspend fun prepareMerge(
        state: SyncState, remote: Snapshot, revision: Long, intent: MergeIntent
    ) {
        val local = Store.snapshot
        // A null base means there is no context or no saved base. The plan then reports
        // baseAvailable = false, and any item that differs counts as a conflict.
        val base = loadBase(state.code)
        val plan = Merge.plan(base, local, remote, revision)
        if (plan.hasConflicts) {
            // No background push may run while per-item decisions are pending.
            pendingAutoPush?.cancel()
            view = View(
                Phase.CONFLICT,
                if (plan.baseAvailable) "两边都改过这几处，逐项选一下"
                else "这台设备还没有同步基线：两边同一条内容不一样，需要逐项选",
                revision, state.lastRevision, state.dirtySince != null, plan, intent
            )
            return
        }
        // No conflicts remain, so no choices are needed.
        val result = Merge.apply(plan, emptyMap())
        if (result is MergeResult.Rejected) {
            view = View(Phase.ERROR,
                "合并结果没通过完整性体检，本机未改动：" + result.reasons.first(),
                remoteRevision = revision, dirty = state.dirtySince != null)
            return
        }
        // Not Rejected here means Ok.
        result as MergeResult.Ok
        applyMerged(state, plan, result.snapshot, result.keptForReferences, intent)
    }

    /**
     * Apply a merged result to the local ledger, save the remote as the base,
     * then act per [intent]:
     *  - UPLOAD: push the merged result on top of the remote revision.
     *  - DOWNLOAD: keep the merged result locally, dirty while it differs from
     *    the remote; do not push.
     *  - SYNC (or no intent): keep the merged result locally and schedule the
     *    auto push if it still differs from the remote.
     */
    private suspend fun applyMerged(
        state: SyncState, plan: MergePlan, merged: Snapshot,
        keptForReferences: List<String>,
        intent: MergeIntent
    ) {
        // Skips the local write when the merge adds nothing from the remote.
        val changedLocal = !Merge.sameContent(merged, plan.local)
        if (changedLocal) {
            when (val m = Store.replaceAll(merged, markDirty = false)) {
                is Mutation.Failed -> {
                    view = View(Phase.ERROR, m.message, dirty = state.dirtySince != null); return
                }
                else -> {}
            }
        }
        // The remote revision becomes the new base because that is what the cloud now holds; later
        // diffs measure both sides against it.
        saveBase(state.code, plan.remoteRevision, plan.remote)
        // If the merged result differs from the remote, the local side still has content the cloud
        // lacks.
        val moreToSend = !Merge.sameContent(merged, plan.remote)
        val summary = buildString {
            append("已合并云端第 ${plan.remoteRevision} 版（${summaryOf(merged)}）")
            if (keptForReferences.isNotEmpty()) {
                append("；${keptForReferences.size} 个被引用的条目已保留")
            }
            if (moreToSend) append("；本机还有未上传的改动") else append("；两边内容已一致")
        }

        when (intent) {
            MergeIntent.UPLOAD -> {
                val s = (Store.syncState ?: state).copy(
                    lastRevision = plan.remoteRevision,
                    dirtySince = if (changedLocal) System.currentTimeMillis() else state.dirtySince)
                Store.writeSyncState(s)
                push(s)
            }
            MergeIntent.DOWNLOAD -> {
                val s = Store.syncState ?: state
                Store.writeSyncState(s.copy(
                    lastRevision = plan.remoteRevision,
                    dirtySince = if (moreToSend) System.currentTimeMillis() else null,
                    lastSyncAt = System.currentTimeMillis()))
                view = View(Phase.IDLE, summary, remoteRevision = plan.remoteRevision,
                    dirty = moreToSend)
            }
            else -> {
                val s = Store.syncState ?: state
                // Keeps the oldest unpushed timestamp when one exists; the state is clean only
                // when both sides match.
                val dirty = if (moreToSend) state.dirtySince ?: System.currentTimeMillis() else null
                Store.writeSyncState(s.copy(
                    lastRevision = plan.remoteRevision,
                    dirtySince = dirty,
                    lastSyncAt = System.currentTimeMillis()))
                view = View(Phase.IDLE, summary, remoteRevision = plan.remoteRevision,
                    dirty = moreToSend)
                // Unlike DOWNLOAD, leftover local changes go up automatically, but only if auto
                // push is on.
                if (moreToSend && state.autoPush) scheduleAutoPush()
            }
        }
    }

    /**
     * Apply the user's per-item choices to the held plan. The plan is rebuilt
     * against the current local ledger first; if its conflict set no longer
     * matches the choices, the refreshed plan is shown again instead.
     */
    suspend fun applyMergeChoices(choices: Map<String, MergeSide>, upload: Boolean) {
        val plan = view.plan ?: return
        val state = Store.syncState ?: return
        pendingAutoPush?.cancel()

        // The base and remote come from the held plan, but the local side is re-read because the
        // ledger may have changed while the conflict sheet was open.
        val fresh = Merge.plan(plan.base, Store.snapshot, plan.remote, plan.remoteRevision)
        // Choices apply only to the exact conflict set they were made for; any added or removed
        // key shows the refreshed plan instead of guessing.
        if (fresh.conflictKeys != choices.keys) {
            view = view.copy(
                phase = if (fresh.hasConflicts) Phase.CONFLICT else Phase.IDLE,
                message = if (fresh.hasConflicts) "本机数据刚有改动，冲突列表已更新，请再看一遍"
                          else "冲突已经不存在了，可以直接合并",
                plan = fresh
            )
            return
        }

        when (val result = Merge.apply(fresh, choices)) {
            is MergeResult.Rejected -> {
                view = view.copy(
                    phase = Phase.ERROR,
                    message = "合并结果没通过完整性体检，本机未改动：" + result.reasons.first(),
                    plan = null
                )
            }
            is MergeResult.Ok -> {
                applyMerged(state, fresh, result.snapshot, result.keptForReferences,
                    if (upload) MergeIntent.UPLOAD else MergeIntent.DOWNLOAD)
            }
        }
    }

    /** Close the conflict sheet without deciding; the next sync diffs again. */
    fun dismissConflict() {
        // Only the view changes; nothing was written, so the next sync rebuilds the plan.
        view = view.copy(phase = Phase.IDLE, plan = null, intent = MergeIntent.NONE,
            message = "已收起冲突明细；数据没有改动，下次同步会重新比对")
    }

    /** Escape: keep this device's ledger whole and push it over the remote revision. */
    suspend fun resolveKeepLocal() {
        val s = Store.syncState ?: return
        val state = s.copy(
            lastRevision = view.remoteRevision,
            dirtySince = s.dirtySince ?: System.currentTimeMillis())
        Store.writeSyncState(state)
        push(state)
    }

    /** Escape: take remote whole. */
    suspend fun resolveTakeRemote() {
        // Replaces the local ledger with the cloud copy wholesale, with no merge.
        pullNow()
    }

    // ── backup export/import ────────────────────────────────────────────────

    /** Sealed backup bytes for the user chosen passphrase. */
    suspend fun sealedBackup(passphrase: String): ByteArray {
        val plain = plainBackup()
        return withContext(Dispatchers.Default) {
            when (val result = container(plain.toByteArray(), sealBackup(plain, passphrase))) {
                is ContainerBuildResult.Ok -> result.blob
                is ContainerBuildResult.Failed -> error(result.reason)
            }
        }
    }

    /** The backup plaintext JSON (plain-backup mode). */
    fun plainBackup(): String =
        serializeBackup(Store.snapshot, isoNow(), appVersion())

    fun suggestedBackupName(): String = backupFileName(System.currentTimeMillis())

    /**
     * Import a backup. Returns an error message, or null once the local book
     * was replaced with the parsed backup.
     */
    suspend fun restoreFrom(bytes: ByteArray, encrypted: Boolean, passphrase: String): String? {
        // On the encrypted path any open or parse error becomes the returned message. On the plain
        // path a null snapshot yields the generic message.
        val (err, snapshot) = withContext<Pair<String?, Snapshot?>>(Dispatchers.Default) {
            if (encrypted) {
                runCatching {
                    val plain = Crypto.openFile(bytes, passphrase)
                    parseBackup(plain).snapshot
                }.fold({ null to it }, { (it.message ?: "备份打不开") to null })
            } else {
                val text = bytes.toString(Charsets.UTF_8)
                val pb = parseBackup(text)
                null to pb.snapshot
            }
        }
        if (err != null) return err
        snapshot ?: return "这份备份读不过来"
        // Sync state and the saved base are left as they are.
        val m = Store.replaceAll(snapshot)
        if (m is Mutation.Failed) return m.message
        return null
    }

    fun looksLikeContainer(bytes: ByteArray): Boolean =
        Crypto.isContainerBytes(bytes, "TALLYBK1")

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Read the last-seen base for [code]. */
    private suspend fun loadBase(code: String): Snapshot? {
        // A missing context means no base, so the merge runs without one.
        val ctx = appContext ?: return null
        return withContext(Dispatchers.IO) { SyncBase.load(ctx, code) }
    }

    /** Store the snapshot seen at [revision] as the base for [code]. */
    private suspend fun saveBase(code: String, revision: Long, snapshot: Snapshot) {
        val ctx = appContext ?: return
        withContext(Dispatchers.IO) { SyncBase.save(ctx, code, revision, snapshot) }
    }

    /** Delete the last-seen base. */
    internal fun clearBase() {
        appContext?.let { SyncBase.clear(it) }
    }

    /**
     * Falls back to "unknown" when there is no context, the lookup throws, or versionName is null.
     */
    internal fun appVersion(): String = appContext?.let { ctx ->
        runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull()
    } ?: "unknown"

    internal fun isoNow(): String {
        // A new formatter is built per call; the literal 'Z' is correct only because the zone is
        // set to UTC next.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(System.currentTimeMillis()))
    }
}
