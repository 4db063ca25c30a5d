/*
 * Supplies one fixed rounded-corner shape and returns the same instance on every call.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

class CapsuleShape(
    private val capsuleShape: RoundedCornerShape,
) : () -> Shape {
    override fun invoke(): Shape = capsuleShape
}
