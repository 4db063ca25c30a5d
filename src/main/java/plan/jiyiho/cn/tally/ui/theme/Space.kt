/*
 * Fixed spacing steps as Dp constants held in one singleton object.
 */
package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 间距 token。
 * 命名直接用 s1..s7（s=space），对应：4 / 8 / 12 / 16 / 24 / 32 / 48 dp。
 */
object Space {
    val s1: Dp = 4.dp
    val s2: Dp = 8.dp
    val s3: Dp = 12.dp
    val s4: Dp = 16.dp
    /**
     * Steps grow by 4 dp up to here, then widen.
     */
    val s5: Dp = 24.dp
    val s6: Dp = 32.dp
    val s7: Dp = 48.dp
}
