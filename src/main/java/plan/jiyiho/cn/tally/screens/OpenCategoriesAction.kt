/*
 * Click handler that opens the categories settings page through Nav.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

// 打开「分类」设置页。
internal class OpenCategoriesAction(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.openSettings(Nav.SettingsPage.CATEGORIES)
    }
}
