/*
 * Callback that forwards its context to AutoEntry.openAccessSettings and keeps no other state.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.notify.AutoEntry

internal class OpenAccessSettings(private val context: Context) : () -> Unit {
    override fun invoke() {
        AutoEntry.openAccessSettings(context)
    }
}
