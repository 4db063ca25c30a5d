/*
 * Runs whichever callback latestOpen holds at the moment of the call, then always returns true.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.State

internal class HoldToClearRowLatestOpen(
    private val latestOpen: State<() -> Unit>
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        latestOpen.value.invoke()
        return true
    }
}
