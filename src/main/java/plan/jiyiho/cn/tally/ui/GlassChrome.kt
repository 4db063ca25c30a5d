package plan.jiyiho.cn.tally.ui

import com.kyant.backdrop.backdrops.LayerBackdrop

/** Holds the [LayerBackdrop] for the glass chrome. */
data class GlassChrome(val backdrop: LayerBackdrop)
