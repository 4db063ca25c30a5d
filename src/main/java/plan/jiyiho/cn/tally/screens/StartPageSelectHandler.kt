/*
 * Saves the start page chosen by segment index, looked up through StartPage.keys.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import plan.jiyiho.cn.tally.core.StartPage

internal class StartPageSelectHandler(
    private val context: Context,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        StartPage.select(context, StartPage.keys[index])
    }
}
