/*
 * Composable that renders a fixed small label in secondary ink, saying reminders come three days
 * before the due date. Only the color scheme is passed in.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Type

internal class InstallmentReminderCardText(
    private val scheme: Scheme,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "到期前 3 天提示",
            color = scheme.inkSecondary,
            fontSize = Type.sm,
        )
    }
}
