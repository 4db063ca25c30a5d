/*
 * Shows the server's maintenance notice as a card with a dismiss button and, when the notice has a
 * URL, a button that opens that URL in the in-app web page through nav.webPage. Dismissing records
 * the notice id, so the card stays hidden only while the current noticeId matches
 * Update.dismissedNoticeId.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.theme.Space

/** 服务端下发的维护公告;关掉后同一条不再出现,有链接时可查看详情。 */
@Composable
internal fun MaintenanceNoticeCard(nav: Nav) {
    val context = LocalContext.current
    val state = Update.state
    // A blank notice text hides the card whatever its id, and a notice with a new id shows again
    // even after an earlier one was dismissed.
    if (state.notice.isBlank() || state.noticeId == Update.dismissedNoticeId) return
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            SectionTitle("公告")
            Muted(state.notice)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                if (state.noticeUrl.isNotBlank()) Button("查看", { nav.webPage = Nav.WebPage("公告", state.noticeUrl) }, tone = BtnTone.GHOST)
                // The Context is read during composition because a CompositionLocal cannot be read
                // inside the click lambda.
                Button("知道了", { Update.dismissNotice(context) }, tone = BtnTone.GHOST)
            }
        }
    }
}
