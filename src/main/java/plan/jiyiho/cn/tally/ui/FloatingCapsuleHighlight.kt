/*
 * Provides the capsule highlight by delegating to GlassMode's highlight function.
 */
package plan.jiyiho.cn.tally.ui

import com.kyant.backdrop.highlight.Highlight

internal object FloatingCapsuleHighlight : () -> Highlight? {
    override fun invoke(): Highlight? = GlassMode.highlight()
}
