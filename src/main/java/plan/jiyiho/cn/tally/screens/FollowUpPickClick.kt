/*
 * A click handler that takes no arguments and calls onPick with the option it was built with.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiFollowUpOption

internal class FollowUpPickClick(
    private val onPick: (AiFollowUpOption) -> Unit,
    private val option: AiFollowUpOption,
) : () -> Unit {
    override operator fun invoke() {
        onPick(option)
    }
}
