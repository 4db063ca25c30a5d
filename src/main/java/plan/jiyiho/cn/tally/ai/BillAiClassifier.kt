package plan.jiyiho.cn.tally.ai

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.notify.AutoCategory

/** Model-backed category classifier for imported bill rows. */
object BillAiClassifier {
    private const val TAG = "BillAi"
    const val MAX_UNIQUE_ROWS = 120

    // Token budget the engine may generate for each row.
    private const val MAX_TOKENS_PER_ROW = 20

    // Stall watchdog: a run without progress for STALL_MS is aborted;
    // the watchdog checks every WATCHDOG_TICK_MS.
    private const val STALL_MS = 120_000L
    private const val WATCHDOG_TICK_MS = 5_000L

    /**
     * Classifies [rows] against [categories] on [Dispatchers.IO].
     * Rows are deduplicated by [keyOf] and at most [MAX_UNIQUE_ROWS] unique
     * rows are sent to the model. [onPhase] reports [AiPhase.LOADING] and then
     * [AiPhase.ANALYZING] with (done, total) progress. If [cancelled] returns
     * true once the run ends, the results are discarded. A run without
     * progress within [STALL_MS] is aborted via [AiEngine.cancel] and
     * reported as `stalled`.
     */
    suspend fun suggest(
        path: String,
        contextTokens: Int,
        rows: List<AiRowInput>,
        categories: List<AiCategory>,
        thinkBlock: Boolean = true,
        onPhase: (AiPhase, Int, Int) -> Unit = { _, _, _ -> },
        cancelled: () -> Boolean = { false },
    ): AiBatchResult = withContext(Dispatchers.IO) {
        if (rows.isEmpty() || categories.isEmpty()) return@withContext AiBatchResult(emptyList(), rows.size, 0, 0, false)
        val allTargets = uniqueTargets(rows)
        val uniqueTargets = allTargets.take(MAX_UNIQUE_ROWS)
        val total = uniqueTargets.size
        val system = AiPrompts.system(categories)
        // Suffixes and grammars are index-aligned with uniqueTargets and raw.
        val suffixes = uniqueTargets.map { row ->
            AiPrompts.suffix(row, keywordHintFor(row, categories), thinkBlock)
        }
        // One single-row grammar per target.
        val grammars = uniqueTargets.map { row -> listOf(row).let { AiGrammar.build(it, categories) } }
        // Seeded before loading; onLoading does not refresh it, so the model must load and report
        // its first batch within STALL_MS.
        val lastProgress = AtomicLong(SystemClock.elapsedRealtime())
        val stalled = AtomicBoolean(false)
        val raw = coroutineScope {
            val watchdog = launch(Dispatchers.IO) {
                while (isActive) {
                    delay(WATCHDOG_TICK_MS)
                    // Checked only every tick, so an abort lands between 120 and 125 seconds after
                    // the last progress.
                    if (SystemClock.elapsedRealtime() - lastProgress.get() > STALL_MS) {
                        // Mark the run stalled and abort the native decode.
                        stalled.set(true)
                        AiEngine.cancel()
                        return@launch
                    }
                }
            }
            try {
                AiEngine.generateRows(
                    modelPath = path,
                    contextTokens = contextTokens,
                    prefix = AiPrompts.prefix(system),
                    suffixes = suffixes.toTypedArray(),
                    grammars = grammars.toTypedArray(),
                    maxTokens = MAX_TOKENS_PER_ROW,
                    onLoading = { onPhase(AiPhase.LOADING, 0, total) },
                    onStart = { lastProgress.set(SystemClock.elapsedRealtime()); onPhase(AiPhase.ANALYZING, 0, total) },
                    onRow = { done, count -> lastProgress.set(SystemClock.elapsedRealtime()); onPhase(AiPhase.ANALYZING, done, count) },
                )
            } finally {
                // coroutineScope waits for its children, so the watchdog loop must be cancelled or
                // this block would never return.
                watchdog.cancel()
            }
        }
        // Checked only after the engine returns; a cancelled run drops every answer and reports
        // zero total and no stall.
        if (cancelled()) return@withContext AiBatchResult(emptyList(), rows.size, 0, 0, false)
        val byMerchant = HashMap<String, AiSuggestion>(uniqueTargets.size)
        uniqueTargets.forEachIndexed { index, row ->
            val json = raw.getOrNull(index) ?: return@forEachIndexed
            val parsed = AiParser.parse(json, listOf(row), categories).firstOrNull()
            // Diagnostic: surface per-target model answers in logcat even when
            // the parser rejects them.
            Log.i(TAG, "target ${row.index} ${row.merchant}/${row.description} raw=${json.trim()} -> ${parsed?.categoryId ?: "none"}")
            if (parsed != null) byMerchant[keyOf(row)] = parsed
        }
        // Fan the unique answers back out to every row with the same key.
        val suggestions = rows.mapNotNull { row ->
            byMerchant[keyOf(row)]?.let { AiSuggestion(row.index, it.categoryId, it.categoryPath) }
        }
        // Rows whose key fell past the cap get no suggestion; skipped counts those extra keys, not
        // rows.
        AiBatchResult(
            suggestions = suggestions,
            totalRows = rows.size,
            analyzedUnique = total,
            skippedUnique = allTargets.size - total,
            stalled = stalled.get(),
        )
    }

    /**
     * groupBy keeps first-seen key order, so the cap at MAX_UNIQUE_ROWS keeps the earliest
     * distinct rows, and each key is represented by its first row.
     */
    internal fun uniqueTargets(rows: List<AiRowInput>): List<AiRowInput> =
        rows.groupBy { keyOf(it) }.values.map { it.first() }

    /**
     * Returns a category id hinted by the platform category or by keywords in
     * the row's text, if it is not a catch-all "other" category and is one of
     * [categories] with the row's type.
     */
    internal fun keywordHintFor(row: AiRowInput, categories: List<AiCategory>): String? {
        if (row.type != "expense" && row.type != "income") return null
        // A platform-category hint takes precedence over text keywords.
        val id = AutoCategory.platformHint(row.type, row.platformCategory) ?: run {
            val text = buildString {
                append(AiPrompts.cleanText(row.merchant))
                append(' ')
                append(AiPrompts.cleanText(row.description))
            }
            AutoCategory.keywordHint(row.type, text)
        } ?: return null
        // Catch-all ids are never offered as a hint.
        if (id == "cat_other_expense" || id == "cat_other_income") return null
        return categories.firstOrNull { category -> category.id == id && category.type == row.type }?.id
    }

    private fun keyOf(row: AiRowInput): String = buildString {
        append(row.type)
        append('\u0001')
        append(AiPrompts.cleanText(row.merchant))
        append('\u0001')
        append(AiPrompts.cleanText(row.description))
        append('\u0001')
        append(AiPrompts.cleanText(row.platformCategory))
    }
}
