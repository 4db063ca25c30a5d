/*
 * Fills one lazy-list row with AnSummaryCard, which gets summary, prevSummary, safeOffset and
 * currency. When other currencies are listed, a note text is built from the main currency, that
 * list and the current app language. Otherwise the note is null.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.PeriodSummary

internal class AnSummaryItem(
    private val summary: PeriodSummary,
    private val prevSummary: PeriodSummary,
    private val safeOffset: Int,
    private val currency: String,
    private val otherCurrencies: ArrayList<String>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        // An empty list skips building the note, so AnSummaryCard receives null rather than text.
        val currencyNote = if (otherCurrencies.isEmpty()) {
            null
        } else {
            anCurrencyNoteText(
                currency,
                otherCurrencies,
                AppLanguage.current(),
            )
        }
        AnSummaryCard(
            summary,
            prevSummary,
            safeOffset,
            currency,
            currencyNote,
        )
    }
}
