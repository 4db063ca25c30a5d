package plan.jiyiho.cn.tally.screens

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
     * Updates the query first, then records the word with rememberQuery.
     */
    override fun invoke() {
        onQueryChange(word)
        rememberQuery(context, word)
    }
}
