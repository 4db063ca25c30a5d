/*
 * Applies a language chosen by list position, then calls AutoEntry.ensureKeepAlive.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import plan.jiyiho.cn.tally.core.AppLang
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.notify.AutoEntry

internal class LanguageSelectHandler(
    private val context: Context,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index follows AppLang.entries order. An out-of-range index throws.
        AppLanguage.select(context, AppLang.entries[index])
        AutoEntry.ensureKeepAlive(context)
    }
}
