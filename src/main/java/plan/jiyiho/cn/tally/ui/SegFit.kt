package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.unit.Dp

/**
 * How one segment label fits: its text size, the per-side padding, and whether the
 * segment has to scroll.
 */
internal class SegFit(val sizeSp: Float, val hPad: Dp, val scroll: Boolean)
