/*
 * Formats a fraction as a whole percent: 0.456 gives "46%".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal object GlassPreviewPercentLabel : (Float) -> String {
    override fun invoke(value: Float): String =
        "${(value * 100).roundToInt()}%"
}
