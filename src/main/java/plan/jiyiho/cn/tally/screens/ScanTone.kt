/*
 * Pairs a foreground color with a background color, visible only inside this file.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.graphics.Color

private class ScanTone(val fg: Color, val bg: Color)
