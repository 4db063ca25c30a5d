package plan.jiyiho.cn.tally.ui

import com.kyant.backdrop.shadow.Shadow

/** The library's default shadow made fully transparent. */
private object GlassShadowLambda : () -> Shadow {
  /**
   * Alpha 0 keeps the default's other settings while drawing no visible shadow.
   */
  override fun invoke(): Shadow = Shadow.Default.copy(alpha = 0f)
}
