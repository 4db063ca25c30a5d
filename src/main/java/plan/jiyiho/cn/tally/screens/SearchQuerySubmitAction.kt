package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.SettingsSearchHistory

import android.content.Context

/**
 * Word is fixed at construction; each call submits the same word.
 */
internal class SearchQuerySubmitAction(
    private val onQueryChange: (String) -> Unit,
    private val word: String,
    private val context: Context,
) : () -> Unit {
    /**
     * Updates the query first, then records the word in the search history.
     */
    override fun invoke() {
        onQueryChange(word)
        SettingsSearchHistory.record(context, word)
    }
}
