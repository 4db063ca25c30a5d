/*
 * Shape provider that returns the same RoundedCornerShape, given at construction, on every call.
 */
package plan.jiyiho.cn.tally.ui

private class DockShapeProvider(
    private val dockShape: androidx.compose.foundation.shape.RoundedCornerShape,
) : () -> androidx.compose.ui.graphics.Shape {
    override fun invoke(): androidx.compose.ui.graphics.Shape = dockShape
}
