/*
 * A full-screen bill import flow. A file arrives either through nav.billImportUri or the picker.
 * load parses it off the main thread, passing the external ids already in the book so repeated
 * rows can be counted and dropped. It also presets each payment method's account by matching names
 * among active CNY accounts. The user can adjust those mappings and optionally run local-model
 * classification, whose progress and results are guarded by an epoch. Import runs commitBill,
 * which creates any missing accounts, settles each row's category and writes everything through
 * Store.importBill. A card at the bottom lists imported batches for undo.
 */
package plan.jiyiho.cn.tally.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.AiCategory
import plan.jiyiho.cn.tally.ai.AiEngine
import plan.jiyiho.cn.tally.ai.AiModelStore
import plan.jiyiho.cn.tally.ai.AiPhase
import plan.jiyiho.cn.tally.ai.AiRowInput
import plan.jiyiho.cn.tally.ai.AiSuggestion
import plan.jiyiho.cn.tally.ai.BillAiClassifier
import plan.jiyiho.cn.tally.ai.ImportCategory
import plan.jiyiho.cn.tally.ai.ImportCategoryChoice
import plan.jiyiho.cn.tally.ai.ImportCategorySource
import plan.jiyiho.cn.tally.core.BillImporter
import plan.jiyiho.cn.tally.core.ImportParseResult
import plan.jiyiho.cn.tally.core.ParsedBill
import plan.jiyiho.cn.tally.core.categoryPath
import plan.jiyiho.cn.tally.core.formatDateFull
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.parse
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 账单导入：收到或选一个微信 / 支付宝 / 通用账单文件，看清行数与金额，把各支付方式对到账户，
 * 按平台分类与关键词（或本地模型的 AI 分类）对到本地分类后一次写入；已导入的批次可以整批撤销。
 */
@Composable
fun BillImportScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bill = remember { mutableStateOf<ParsedBill?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // 支付方式 → 账户 id；null 表示导入时按支付方式新建一个。
    val methodAccounts = remember { mutableStateOf<Map<String, String?>>(emptyMap()) }
    val ai = remember { BillAiUi() }
    // Closing clears both the screen flag and the incoming uri. The system back gesture does the
    // same.
    val close = { nav.billImport = false; nav.billImportUri = null }
    BackHandler { close() }

    // Loading a new file clears the error and any AI state before parsing starts.
    fun load(uri: Uri) {
        busy.value = true
        error.value = null
        ai.reset()
        scope.launch {
            // These are the external ids of transactions imported earlier. The parser uses them to
            // recognise rows it has already seen, which the summary reports as duplicates.
            val known = Store.transactions.mapNotNull { it.import_meta?.external_id }.toSet()
            val result = withContext(Dispatchers.IO) {
                // An exception or a null stream gives null, which is reported as an unreadable
                // file.
                runCatching { context.contentResolver.openInputStream(uri)?.use { BillImporter.parse(it, known) } }.getOrNull()
            }
            busy.value = false
            when (result) {
                is ImportParseResult.Ok -> {
                    bill.value = result.bill
                    val cny = Store.accounts.filter { !it.archived && it.currency == "CNY" }
                    // A method keeps the id of an active CNY account with exactly the same name.
                    // Otherwise it maps to null, which means a new account is created on import.
                    methodAccounts.value = result.bill.methods.associate { m -> m.name to cny.firstOrNull { it.name == m.name }?.id }
                }
                is ImportParseResult.Fail -> error.value = result.message
                null -> error.value = "这个文件读不出来"
            }
        }
    }
    // Without a ready model path or spec, classification quietly does nothing.
    fun classify(bill: ParsedBill) {
        val path = AiModelStore.modelPath() ?: return
        val spec = AiModelStore.readySpec ?: return
        ai.reset()
        // The epoch is captured after the reset. Progress updates and the final result apply only
        // while ai.epoch still equals it, so a reload or a newer run makes this one's output
        // ignored.
        val epoch = ai.epoch
        ai.running = true
        val all = Store.categories
        // Category paths are flattened to slash form for the model. For example, "餐饮 / 早餐" becomes
        // "餐饮/早餐".
        val categories = all.filter { !it.archived }.map { AiCategory(it.id, categoryPath(all, it.id).replace(" / ", "/"), it.type) }
        // Each row carries its position in bill.rows, and suggestions map back to rows by that
        // index.
        val rows = bill.rows.mapIndexed { i, r -> AiRowInput(i, r.type, r.merchant, r.description, r.platform_category) }
        scope.launch {
            val result = runCatching {
                // The cancel check returns true once Stop was pressed or the epoch moved on, so a
                // superseded run can stop early.
                BillAiClassifier.suggest(path, spec.contextTokens, rows, categories, spec.hasThinkBlock, { phase, done, total ->
                    if (ai.epoch == epoch) { ai.loadingModel = phase == AiPhase.LOADING; ai.done = done; ai.total = total }
                }, { ai.stopping || ai.epoch != epoch })
            }
            // A superseded run returns without touching the running flags, which now belong to the
            // newer state.
            if (ai.epoch != epoch) return@launch
            ai.running = false
            ai.loadingModel = false
            result.onFailure { ai.error = "AI 分类失败：${it.message ?: "未知原因"}" }.onSuccess { r ->
                ai.suggestions = r.suggestions
                // A stall takes precedence in the note. Otherwise, with 40 kinds analysed and 12
                // skipped, the note says 40 were analysed and 12 fell back to rules.
                ai.note = if (r.stalled) "模型太久没有进展，已停下" else if (r.skippedUnique > 0) "只分析了前 ${r.analyzedUnique} 种，其余 ${r.skippedUnique} 种按规则分类" else null
            }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) load(uri) }
    // The effect is keyed on the uri, so each newly shared file is loaded once.
    LaunchedEffect(nav.billImportUri) { nav.billImportUri?.let { load(it) } }

    Column(
        Modifier.fillMaxSize().background(s.paper).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = Space.s4, vertical = Space.s3),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("导入账单", Modifier.weight(1f), color = s.ink, fontSize = Type.h1, fontWeight = FontWeight.W600)
            Button("关闭", close, tone = BtnTone.GHOST, height = 34.dp)
        }
        val parsed = bill.value
        if (parsed == null) {
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Muted("支持微信支付、支付宝导出的 xlsx 账单，以及同样表头的其他账单。")
                    Button(if (busy.value) "正在读取…" else "选择账单文件", { picker.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth(), busy = busy.value)
                }
            }
        } else {
            BillSummaryCard(parsed)
            val cny = Store.accounts.filter { !it.archived && it.currency == "CNY" }
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    SectionTitle("支付方式对到账户")
                    parsed.methods.forEach { m ->
                        val options = cny.map { it.name } + "新建「${m.name}」"
                        val chosen = methodAccounts.value[m.name]
                        SelfSelect(
                            options,
                            if (chosen == null) options.lastIndex else cny.indexOfFirst { it.id == chosen },
                            { i -> methodAccounts.value = methodAccounts.value + (m.name to cny.getOrNull(i)?.id) },
                            label = "${m.name} · ${m.count} 笔",
                        )
                    }
                }
            }
            // The AI card appears only when a model is ready.
            if (AiModelStore.readyModel != null) BillAiCard(parsed, ai) { classify(parsed) }
            // Errors show here while a bill is loaded. The line near the end shows them only when
            // none is loaded, so each error appears once.
            error.value?.let { Text(it, color = s.expense, fontSize = Type.sm) }
            Button(
                if (busy.value) "正在导入…" else "导入 ${parsed.rows.size} 笔",
                {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // Suggestions the user switched off are dropped. The rest are keyed by row
                        // index for commitBill.
                        val picks = ai.suggestions.filter { it.index !in ai.skipped }.associateBy { it.index }
                        val result = commitBill(parsed, methodAccounts.value, picks)
                        busy.value = false
                        // On failure the parsed bill is kept so the user can retry. On success it
                        // is cleared, and the screen stays open on the picker card.
                        if (result is Mutation.Failed) error.value = result.message
                        else {
                            nav.say("已导入 ${parsed.rows.size} 笔", ToastTone.SUCCESS)
                            bill.value = null
                            nav.billImportUri = null
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && parsed.rows.isNotEmpty(),
                busy = busy.value,
            )
        }
        error.value?.takeIf { parsed == null }?.let { Text(it, color = s.expense, fontSize = Type.sm) }
        BillBatchesCard(nav)
    }
}

/** 行数、跳过与重复、时间跨度和收支合计。 */
@Composable
private fun BillSummaryCard(bill: ParsedBill) {
    // All totals are formatted as CNY, whatever accounts the rows later map to.
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            SectionTitle(bill.source.label)
            Text("${bill.rows.size} 笔可导入", color = s.ink, fontSize = Type.body, fontWeight = FontWeight.W600)
            if (bill.skipped_count > 0) Muted("跳过 ${bill.skipped_count} 笔未完成的交易")
            if (bill.duplicate_count > 0) Muted("${bill.duplicate_count} 笔以前导入过，这次不再导入")
            if (bill.first_at != null && bill.last_at != null) Muted("${formatDateFull(bill.first_at)} 至 ${formatDateFull(bill.last_at)}")
            Muted("支出 ${Privacy.amount(bill.expense_minor, "CNY")} · 收入 ${Privacy.amount(bill.income_minor, "CNY")}")
        }
    }
}

/** 本地模型给每笔挑分类：载入与进度、停止、错误或说明；建议可逐条或全部不用。 */
@Composable
private fun BillAiCard(bill: ParsedBill, ai: BillAiUi, start: () -> Unit) {
    // Stop sets the stopping flag and cancels the engine, and its button disables itself. The AI
    // button appears again once running is cleared.
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            if (ai.running) Row(verticalAlignment = Alignment.CenterVertically) {
                Muted(if (ai.loadingModel) "正在载入模型…" else "${ai.done} / ${ai.total}", Modifier.weight(1f))
                Button("停止", { ai.stopping = true; AiEngine.cancel() }, tone = BtnTone.GHOST, height = 32.dp, enabled = !ai.stopping)
            } else Button("AI 分类", start, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
            ai.error?.let { Text(it, color = s.expense, fontSize = Type.sm) }
            ai.note?.let { Muted(it) }
            // A row shows as used when its index is not in ai.skipped. Toggling flips only that
            // row.
            ai.suggestions.forEach { sg ->
                ToggleRow("${bill.rows[sg.index].merchant} → ${sg.categoryPath}", sg.index !in ai.skipped, { ai.toggle(sg.index) })
            }
            if (ai.suggestions.isNotEmpty()) Button("全部不用", { ai.skipAll() }, tone = BtnTone.GHOST, height = 32.dp)
        }
    }
}

/** 已导入的批次，可整批撤销。 */
@Composable
private fun BillBatchesCard(nav: Nav) {
    val scope = rememberCoroutineScope()
    // The summaries are recomputed whenever Store.transactions changes. Batches with no live
    // transactions are hidden, and if none remain the card is not drawn.
    val batches = remember(Store.transactions) { Store.importBatchSummaries().filter { it.live_count > 0 } }
    if (batches.isEmpty()) return
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            SectionTitle("导入记录")
            batches.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Column(Modifier.weight(1f)) {
                        Text(b.name, color = s.ink, fontSize = Type.sm)
                        Muted("${b.live_count} 笔")
                    }
                    Button("撤销这批", {
                        scope.launch {
                            val r = Store.deleteImportBatch(b.batch_id)
                            if (r is Mutation.Failed) nav.say(r.message, ToastTone.DANGER) else nav.say("已撤销「${b.name}」", ToastTone.SUCCESS)
                        }
                    }, tone = BtnTone.GHOST, height = 32.dp)
                }
            }
        }
    }
}

/** 没对上账户的支付方式先建账户，再按行选分类（留下的 AI 建议优先）后一次写入。 */
private suspend fun commitBill(bill: ParsedBill, methodAccounts: Map<String, String?>, picks: Map<Int, AiSuggestion>): Mutation {
    // Accounts are created first, so every method has an id before rows are written. The first
    // failed account add is returned before the bill is imported.
    val accountByMethod = mutableMapOf<String, String>()
    for ((method, id) in methodAccounts) {
        if (id != null) { accountByMethod[method] = id; continue }
        val account = Store.autoAccountFor(method, Store.accounts)
        val added = Store.addAccount(account)
        if (added is Mutation.Failed) return added
        accountByMethod[method] = account.id
    }
    val categories = Store.categories
    // A kept AI suggestion wins. Otherwise ImportCategory.choose decides. Rows with no choice are
    // left out, and the map is keyed by each row's external_id.
    val categoryIdByRow = bill.rows.withIndex().mapNotNull { (i, row) ->
        (picks[i]?.let { ImportCategoryChoice(it.categoryId, it.categoryPath, ImportCategorySource.AI) } ?: ImportCategory.choose(row, categories, null))
            ?.let { row.external_id to it.categoryId }
    }.toMap()
    // Each type falls back to its unarchived top-level category with the lowest sort_order. For
    // example, with sorts 20 and 10, the one with 10 is used. A type with no such category is
    // omitted.
    val categoryIdByType = listOf("expense", "income").mapNotNull { type ->
        categories.filter { it.type == type && !it.archived && it.parent_id == null }.minByOrNull { it.sort_order }?.let { type to it.id }
    }.toMap()
    // The batch name is the source label followed by today's date. This is the name the batches
    // card lists for undo.
    val name = "${bill.source.label} ${formatDateFull(System.currentTimeMillis())}"
    return Store.importBill(bill.rows, accountByMethod, categoryIdByType, name, categoryIdByRow)
}
