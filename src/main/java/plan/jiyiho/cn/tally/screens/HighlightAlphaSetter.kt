/*
 * Stores each given value unchanged as the shared GlassMode highlightAlpha.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal val HighlightAlphaSetter: (Float) -> Unit = { GlassMode.highlightAlpha = it }
