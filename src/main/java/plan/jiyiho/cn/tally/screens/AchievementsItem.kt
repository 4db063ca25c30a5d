/*
 * Renders the achievements card as a lazy list item using the context-supplied Nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

context(nav: Nav)
@Composable
internal fun LazyItemScope.AchievementsItem() {
  AchievementsCard(nav)
}
