/*
 * Formats a blur value as whole dp, so 12.6 reads "13 dp".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal object GlassPreviewBlurLabel : (Float) -> String {
    override fun invoke(value: Float): String =
        "${value.roundToInt()} dp"
}
