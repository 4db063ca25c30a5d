/*
 * Builds the support settings section: a feedback link, a tour row, a share row and a sponsor row,
 * with a rule between each.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Rule

@Composable
internal fun SupportItem(onShowTour: () -> Unit, nav: Nav) {
    SettingsSection("支持") {
        LinkRow(
            "反馈社区", "由 ONLYPlay 提供",
            "https://oplay.store/app/#/com/tally"
        )
        Rule()
        TourRow(onShowTour)
        Rule()
        // The share and sponsor rows do not act directly; they only set flags on nav.
        ShareRow { nav.shareCard = true }
        Rule()
        SponsorRow { nav.sponsor = true }
    }
}
