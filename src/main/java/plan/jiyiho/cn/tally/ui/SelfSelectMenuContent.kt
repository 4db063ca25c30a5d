package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class SelfSelectMenuContent(
    private val gesture: MenuGesture,
    private val options: List<String>,
    private val index: Int,
) : @Composable (ColumnScope, Int, (Int) -> Unit, () -> Unit) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope, value: Int, pick: (Int) -> Unit, onDismissRequest: () -> Unit) {
        // Options render from the fixed index and the live value, and a choice is reported only
        // through pick.
        SelfSelectOptions(gesture, options, index, value, pick)
    }
}
