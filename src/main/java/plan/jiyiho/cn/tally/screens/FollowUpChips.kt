/*
 * Lays out one chip per option of the follow-up question in a flow row, keeping the options'
 * order.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ai.AiFollowUpOption
import plan.jiyiho.cn.tally.ai.AiFollowUpQuestion
import plan.jiyiho.cn.tally.ui.Chip

@Composable
internal fun FlowRowScope.FollowUpChips(
    question: AiFollowUpQuestion,
    onPick: (AiFollowUpOption) -> Unit,
) {
    for (option in question.options) {
        // Each chip is always drawn unselected, and a tap passes this chip's option to onPick
        // through FollowUpPickClick.
        Chip(
            label = option.label,
            selected = false,
            onClick = FollowUpPickClick(onPick, option),
        )
    }
}
