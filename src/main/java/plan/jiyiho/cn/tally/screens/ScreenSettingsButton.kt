package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.notify.AutoEntry

/**
 * Callback that forwards its context to AutoEntry.openScreenAccessSettings and keeps no other
 * state.
 */
private class ScreenSettingsButton(private val context: Context) : () -> Unit {
    override fun invoke() {
        AutoEntry.openScreenAccessSettings(context)
    }
}
