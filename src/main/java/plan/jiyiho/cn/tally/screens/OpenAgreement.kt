/*
 * Callback that shows the auto-entry service agreement in the in-app web page by setting
 * nav.webPage.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

private class OpenAgreement(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.webPage = Nav.WebPage("自动记账服务协议", "https://docs.example/Tally/auto-entry.html")
    }
}
