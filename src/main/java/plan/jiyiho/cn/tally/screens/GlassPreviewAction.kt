/*
 * Click action that opens the glass preview by setting a navigator flag.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class GlassPreviewAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        nav.glassPreview = true
    }
}
