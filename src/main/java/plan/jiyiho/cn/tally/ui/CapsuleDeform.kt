package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

/** Capsule deformation layer driven by the jelly. */
class CapsuleDeform(
    private val jelly: CapsuleJelly,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(gl: GraphicsLayerScope) {
        // Delegates to capsuleDeformLayer with a fixed 0.6f for this capsule.
        gl.capsuleDeformLayer(jelly, 0.6f)
    }
}
