/*
 * Returns the RoundedCornerShape given at construction on every call.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

private class CapsuleShapeProvider(private val capsuleShape: RoundedCornerShape) : () -> Shape {
    override fun invoke() = capsuleShape
}
