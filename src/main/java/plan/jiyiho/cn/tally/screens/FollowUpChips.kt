package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ai.AiFollowUpOption
import plan.jiyiho.cn.tally.ai.AiFollowUpQuestion
import plan.jiyiho.cn.tally.ui.Chip

private class FollowUpChips(
    private val question: AiFollowUpQuestion,
    private val onPick: (AiFollowUpOption) -> Unit,
) : (@Composable FlowRowScope.() -> Unit) {
    @Composable
    override operator fun invoke(scope: FlowRowScope) {
        // One chip per option, in list order; an empty option list draws no chips.
        for (option in question.options) {
            Chip(
                text = option.label,
                selected = false,
                onClick = FollowUpPickClick(onPick, option),
            )
        }
    }
}
