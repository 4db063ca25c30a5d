/*
 * Draws a short label as a rounded violet pill. The clip comes before the background so the fill
 * takes the rounded shape, and the padding comes after it so the fill extends around the text.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 交易类型的小标签。 */
@Composable
internal fun TypeBadge(label: String) {
    val scheme = s
    Text(
        label,
        Modifier.clip(RoundedCornerShape(Radius.sm)).background(scheme.violetBg).padding(horizontal = Space.s2, vertical = 2.dp),
        scheme.violetDeep,
        Type.xs,
    )
}
