/*
 * Shares one nullable rectangle through snapshot state, so composables that read it recompose when
 * it is set.
 */
package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * 主题切换渐变时的镂空区域（可为空），以可观察状态保存。
 */
object ThemeFadeHole {
    var rect by mutableStateOf<Rect?>(null)
}
