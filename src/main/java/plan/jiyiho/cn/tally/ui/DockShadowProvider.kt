/*
 * Supplies the dock shadow from the scheme's tabShadow through GlassMode.shadow. The scheme is
 * fixed at construction.
 */
package plan.jiyiho.cn.tally.ui

import plan.jiyiho.cn.tally.ui.theme.Scheme

private class DockShadowProvider(
    private val scheme: Scheme,
) : () -> com.kyant.backdrop.shadow.Shadow? {
    override fun invoke(): com.kyant.backdrop.shadow.Shadow? = GlassMode.shadow(scheme.tabShadow)
}
