/*
 * Mounts every overlay the settings pages can open, each driven by its own field on nav, and
 * closing an overlay clears that field.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav

/** 设置页打开的浮层。 */
@Composable
fun SettingsOverlays(nav: Nav) {
    ScanSheet(nav)
    val form = nav.categorySheet
    // A null categorySheet hides the sheet. The kind falls back to nav.settingsKind when there is
    // no form or the form has no createKind.
    CategorySheet(nav, form != null, form?.editing, form?.createKind ?: nav.settingsKind) { nav.categorySheet = null }
    TemplateSheet(nav, nav.templateSheet, { nav.templateSheet = false }, { nav.templateSheet = false })
    TagSheet(nav)
}
