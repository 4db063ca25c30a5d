/*
 * Renders two controls: a picker for the app language, then a divider and a labelled segmented
 * control for the start page. Each control reads its current value from the shared settings
 * objects on every composition. Each control passes the chosen index to a handler, which maps the
 * index back to a value and saves it.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import plan.jiyiho.cn.tally.core.AppLang
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.StartPage
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

internal class LanguageStartDetail(private val context: Context, private val scheme: Scheme) {
    @Composable
    fun Content() {
        SelfSelect(
            label = "语言",
            options = AppLang.entries.map { it.nativeName },
            selectedIndex = AppLang.entries.indexOf(AppLanguage.selected),
            onSelect = LanguageSelectHandler(context)
        )
        Rule()
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Text(
                "启动页",
                color = scheme.ink,
                fontSize = Type.sm,
                fontWeight = FontWeight.W500
            )
            Segmented(
                options = StartPage.labels,
                index = StartPage.index(),
                onChange = StartPageSelectHandler(context)
            )
        }
    }
}
