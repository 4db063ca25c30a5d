/*
 * Renders a full-screen lock overlay from state the caller supplies: whether a check is in
 * progress, an optional hint, and whether system authentication is available. Authentication
 * itself happens in the caller through onUnlock, which is called once automatically when the
 * screen enters composition and again on each press of the unlock button. onDisable is offered
 * only when authentication is unavailable. Touches are absorbed by a transparent layer, and back
 * presses send the task to the background, so nothing beneath the overlay can be reached.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 全屏锁层。
 * - 透明消费所有指针事件：覆盖物底下 Tab/Sheet 全不可点；
 * - 系统返回键被拦截且不退出；
 * - 进入即自动拉起一次系统认证；点按钮可手动重试；
 * - 系统不提供任何锁屏凭据时只显示一行说明 + "关闭应用锁并进入" 逃生按钮。
 */
@Composable
fun AppLockScreen(
    busy: Boolean,
    hint: String?,
    canAuthenticate: Boolean,
    onUnlock: () -> Unit,
    onDisable: () -> Unit,
) {
    val context = LocalContext.current
    // The cast yields null when the composition's context is not an Activity, and then the back
    // handler below does nothing.
    val activity = context as? android.app.Activity
    // 盖上锁屏时系统返回键不能穿过去退 App。
    // 唯一出口是按"解锁"完成认证，或在"系统锁屏不可用"分支按"关闭应用锁"。
    androidx.activity.compose.BackHandler {
        // 返回键 → 把 App 切到后台；用户回来时仍然是锁屏（解锁态没被清）
        activity?.moveTaskToBack(true)
    }
    // 进屏自动拉起一次系统认证。
    // 重试由按钮显式触发。
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition and reads canAuthenticate
        // only at that moment; if it later turns true, no automatic prompt follows.
        if (canAuthenticate) onUnlock()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(S.paper),
        contentAlignment = Alignment.TopStart,
    ) {
        // 拦截所有 PointerEvent，避免底下任何交互穿透
        Box(
            modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so this loop lives until the node leaves
                // composition, consuming every change of every pointer event it receives.
                awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
            },
        )
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = Space.s6),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Paired with the equal-weight spacer at the bottom, this splits the leftover height
            // in half and centres the content vertically.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(Radius.xl))
                    .background(S.violetBg),
                contentAlignment = Alignment.Center,
            ) { TallyIcon("shield", color = S.violetDeep, size = 34.dp) }
            Spacer(Modifier.height(Space.s4))
            Text("应用已锁定", color = S.ink, fontSize = Type.h1, fontWeight = FontWeight.W600, letterSpacing = Type.trackingH1.sp)
            Spacer(Modifier.height(Space.s2))
            Text("解锁后才能查看账本。", color = S.inkSecondary, fontSize = Type.body)
            Spacer(Modifier.height(Space.s6))
            Button(
                label = when {
                    // Unavailability is checked before busy, so it wins when both hold; the button
                    // is disabled in either case.
                    !canAuthenticate -> "系统锁屏不可用"
                    busy -> "正在验证…"
                    else -> "解锁"
                },
                onClick = onUnlock,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                tone = BtnTone.PRIMARY,
                enabled = canAuthenticate && !busy,
                busy = busy,
            )
            // Only null hides the hint; an empty string still adds the spacer and an empty text
            // line.
            if (hint != null) {
                Spacer(Modifier.height(Space.s3))
                // Line height is 1.55 times the font size, so 12sp text would get 18.6sp lines.
                Text(hint, color = S.inkTertiary, fontSize = Type.xs, textAlign = TextAlign.Center, lineHeight = (Type.xs.value * 1.55f).sp)
            }
            // This escape button appears only when authentication is unavailable, the one case
            // where the unlock button stays disabled.
            if (!canAuthenticate) {
                Spacer(Modifier.height(Space.s3))
                Button(
                    label = "关闭应用锁并进入",
                    onClick = onDisable,
                    tone = BtnTone.GHOST,
                    height = 40.dp,
                )
            }
            Spacer(Modifier.weight(1f))
        }
    }
}
