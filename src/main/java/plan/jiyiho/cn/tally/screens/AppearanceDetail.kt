/*
 * Renders the appearance settings. A three-way segmented control sets light or dark mode, and a
 * wrapping row of chips picks the color theme. Both read their current value from Store.settings.
 * A pick is passed to ThemeChoiceHandler or ThemeKeyHandler, along with the caller's scope, the
 * shared settingsBusy state and nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.ColorTheme
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 色彩主题：键与名称。 */
private val COLOR_THEME_CHOICES = listOf(
    ColorTheme.WARM to "暖白", ColorTheme.GOOGLE to "谷歌蓝", ColorTheme.MATERIAL_YOU to "Material You", ColorTheme.IOS27 to "iOS 27",
)

/** 外观：深浅色与色彩主题。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AppearanceDetail(scheme: Scheme, scope: CoroutineScope, settingsBusy: MutableState<String?>, nav: Nav) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        Text("深浅色", color = scheme.inkSecondary, fontSize = Type.sm)
        // The three labels are matched by position to themeChoices. If the stored theme is not in
        // that list, indexOf gives -1, and coerceAtLeast turns it into 0, so the first segment
        // "跟随系统" shows as selected.
        Segmented(
            listOf("跟随系统", "浅色", "深色"),
            themeChoices.indexOf(Store.settings.theme).coerceAtLeast(0),
            { ThemeChoiceHandler(scope, settingsBusy, nav).invoke(it) },
            fullWidth = true,
        )
        Text("色彩主题", color = scheme.inkSecondary, fontSize = Type.sm)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // A chip shows as selected only when its key equals the stored color_theme. Each chip
            // builds its own handler, which captures that chip's key.
            COLOR_THEME_CHOICES.forEach { (key, label) ->
                Chip(label, Store.settings.color_theme == key, { ThemeKeyHandler(key, scope, settingsBusy, nav).invoke() })
            }
        }
    }
}
