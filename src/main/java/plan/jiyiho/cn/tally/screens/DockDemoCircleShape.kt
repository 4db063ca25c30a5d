/*
 * Shape factory for the dock demo that always returns CircleShape.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Shape

private object DockDemoCircleShape : () -> Shape {
    override fun invoke(): Shape = CircleShape
}
