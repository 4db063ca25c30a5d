package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import plan.jiyiho.cn.tally.ui.Input

private class ExportPassField(private val exportPass: MutableState<String>) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val value = exportPass.value
        // Masked input bound to exportPass. Each edit writes the whole new text back; the
        // placeholder states the 8-character minimum.
        Input(
            value = value,
            onValueChange = { exportPass.value = it },
            placeholder = "至少 8 位",
            password = true,
        )
    }
}
