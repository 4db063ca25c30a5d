/*
 * Formats a refraction height as whole dp: 7.4 gives "7 dp".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal object GlassPreviewRefractionHeightLabel : (Float) -> String {
    override fun invoke(value: Float): String =
        "${value.roundToInt()} dp"
}
