/*
 * Wraps the auto-entry disclosure prompt as a no-argument callback that shows a success toast once
 * the prompt calls back.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.ToastTone

internal class AskDisclosureThenReconfirm(
    private val nav: Nav,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The toast lives only in the lambda handed to askAutoEntryDisclosure, so whether and when
        // it appears depends on that function calling it.
        askAutoEntryDisclosure(
            nav,
            context,
        ) { nav.say("已重新确认，继续监听通知", ToastTone.SUCCESS) }
    }
}
