/*
 * Callback that starts RemoteRules.refresh in a new coroutine on rulesScope, so the caller returns
 * without waiting for the refresh.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.notify.RemoteRules

internal class RefreshRulesLauncher(
    private val rulesScope: CoroutineScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The Job is discarded; only cancelling rulesScope can stop a refresh already in flight.
        rulesScope.launch { RemoteRules.refresh(context) }
    }
}
