package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import plan.jiyiho.cn.tally.ui.Input

private class ExportAgainField(private val exportAgain: MutableState<String>) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val value = exportAgain.value
        // Masked second entry kept in its own state, separate from exportPass, and written back on
        // every edit.
        Input(
            value = value,
            onValueChange = { exportAgain.value = it },
            placeholder = "确认一遍",
            password = true,
        )
    }
}
