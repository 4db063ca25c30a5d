/*
 * Composable object form of the assets link. Each composition builds a new
 * AccountsCardAssetsAction from nav and hands it to GhostLink as the click handler.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

// 账户卡底部 ghost 链接：跳转到资产页。
internal class AccountsCardAssetsLink(
    private val nav: Nav,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        GhostLink("进入资产页", AccountsCardAssetsAction(nav))
    }
}
