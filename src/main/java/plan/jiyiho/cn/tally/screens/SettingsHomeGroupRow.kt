/*
 * Lays out one row of the settings home grid as group cards of equal width, each labelled with how
 * many search entries belong to its page. Tapping a card sends that card's page and bounds to
 * onOpenGroup.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.theme.Space

@Suppress("UNUSED_PARAMETER")
internal class SettingsHomeGroupRow(
    private val rowGroups: List<SettingsGroupInfo>,
    private val entries: List<SettingsSearchEntry>,
    private val onOpenGroup: (Nav.SettingsPage, Rect) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.s4),
            verticalAlignment = Alignment.Top
        ) {
            // Each card's count comes from scanning every entry on each composition. For example,
            // entries on pages A, A and B give group A's card a count of 2.
            rowGroups.forEach { group ->
                val groupEntryCount = entries.count { it.page == group.page }
                // Cards and padding spacers all take weight(1f), so they split the width evenly.
                // Two cards plus one spacer each get a third. With more than three groups, repeat
                // receives a negative count and adds nothing, so every cell narrows instead.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SettingsGroupCard(
                        info = group,
                        entryCount = groupEntryCount,
                        onOpen = { bounds -> onOpenGroup(group.page, bounds) }
                    )
                }
            }
            // Pad a short row with empty cells so it keeps three columns.
            repeat(3 - rowGroups.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
