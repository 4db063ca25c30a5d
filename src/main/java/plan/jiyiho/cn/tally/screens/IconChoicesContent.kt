/*
 * Shows iconChoices in 48.dp flow cells, each a 44.dp rounded box holding a 20.dp icon. The
 * selected state is read from current.icon. A tap writes a copy of current with that icon into
 * draftState.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme

// Grid of icon cells; tapping one sets it as the draft's icon.
internal class IconChoicesContent(
    private val current: CategoryDraft,
    private val scheme: Scheme,
    private val draftState: MutableState<CategoryDraft>,
) {
    @Composable
    operator fun invoke() {
        var draft by draftState
        SettingsFlowCells(iconChoices, 48.dp) { icon ->
            val selected = current.icon == icon
            Box(
                Modifier
                    .weight(1f)
                    .pressable(onClick = { draft = current.copy(icon = icon) })
                    .height(44.dp).clip(RoundedCornerShape(Radius.sm))
                    .background(if (selected) scheme.violet else scheme.surface)
                    .border(1.dp, if (selected) scheme.violet else scheme.border,
                        RoundedCornerShape(Radius.sm)),
                contentAlignment = Alignment.Center,
            ) { TallyIcon(icon, color = if (selected) scheme.onAccent else scheme.inkSecondary, size = 20.dp) }
        }
    }
}
