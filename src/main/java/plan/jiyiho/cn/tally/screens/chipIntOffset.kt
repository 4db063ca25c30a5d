package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// chip 的当前位置（px → IntOffset）
internal fun chipIntOffset(chip: Animatable<Offset, AnimationVector2D>): (Density) -> IntOffset =
    { IntOffset(chip.value.x.roundToInt(), chip.value.y.roundToInt()) }
