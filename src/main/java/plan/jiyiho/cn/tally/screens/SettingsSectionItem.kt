/*
 * Draws the "界面与安全" settings group as one composable. The glass toggle, the hide-scope selector
 * and the lock toggle all take their values from GlassMode, Privacy and AppLock each time the
 * group recomposes. Taps on the glass preview row and choices in the segmented control go to
 * action objects that are created elsewhere. The app lock row remembers two pieces of state and
 * shares them between the system-auth result handler and the toggle handler. Because both handlers
 * read and write the same state objects, a value written by one is seen by the other.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.AppLock
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.HideScope
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 设置「界面与安全」分组内容 */
@Composable
internal fun SettingsSectionItem(
    nav: Nav,
    scheme: Scheme,
    context: Context,
) {
    SettingsSection("界面与安全", true) {
        // 视觉：液态玻璃开关；副文案跟随当前模式。
        val glassOn = GlassMode.enabled
        ToggleRow(
            "液态玻璃", glassOn, {},
            if (glassOn) "顶栏、底栏、控件与浮层使用玻璃材质" else "使用平涂表面",
        )
        // 点整行 → 开「玻璃工作台」；右侧「打开」纯标签、无控件。整行用 pressRow。
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.sm)).pressRow(GlassPreviewAction(nav)).padding(vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // The weight(1f) column takes up the spare width, which pushes the "打开" label and the
            // chevron to the row's right edge.
            Column(modifier = Modifier.weight(1f)) { Text("玻璃工作台", color = scheme.ink, fontSize = Type.body) }
            Text("打开", color = scheme.violet, fontSize = Type.sm, fontWeight = FontWeight.W500)
            TallyIcon("chevron_right", scheme.inkTertiary, size = 16.dp)
        }
        Rule()
        // 隐私：首页眼睛按钮隐藏的范围。
        Text("隐藏金额的范围", color = scheme.inkSecondary, fontSize = Type.sm)
        // The selected index is derived from the scope. HideScope.SUMMARY gives 0 ("仅汇总"), and
        // every other scope gives 1 ("全部金额").
        Segmented(listOf("仅汇总", "全部金额"), if (Privacy.scope == HideScope.SUMMARY) 0 else 1, HideScopeHandler, fullWidth = true)
        Rule()
        // 应用锁：借助系统认证。
        val locked = AppLock.enabled
        // Remembered so the busy flag survives recomposition; it is set while a system prompt is
        // open and cleared by the result handler.
        val authErr = remember { mutableStateOf(false) }
        // Starts as null and is handed to both the result handler and the toggle handler.
        val pendingTurnOn = remember { mutableStateOf<Boolean?>(null) }
        // The result handler is remembered without keys, so it is built once and keeps the context
        // and nav from the first composition.
        val launch = rememberSystemAuth(remember { SystemAuthResultHandler(context, nav, pendingTurnOn, authErr) })
        // Keyed on launch, so the toggle handler is rebuilt only when the launcher returned by
        // rememberSystemAuth changes.
        ToggleRow(
            "应用锁", locked,
            remember(launch) { AuthToggleHandler(context, nav, launch, authErr, pendingTurnOn) },
        )
    }
}
