/*
 * Formats a refraction amount as whole dp: 30.2 gives "30 dp".
 */
package plan.jiyiho.cn.tally.screens

import kotlin.math.roundToInt

internal object GlassPreviewRefractionLabel : (Float) -> String {
    override fun invoke(value: Float): String =
        "${value.roundToInt()} dp"
}
