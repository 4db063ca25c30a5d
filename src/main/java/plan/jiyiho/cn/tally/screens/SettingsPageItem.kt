/*
 * Renders a settings sub-page header and drives back navigation from it. SettingsPageItem looks up
 * the page's title and subtitle and wires the head's back action to requestLayerBack, passing
 * through the shared state holders. requestLayerBack uses collapsing and switching as guards, then
 * hides the keyboard, animates expand down to 0, leaves search or calls nav.settingsBack, and
 * resets anchor.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.theme.Ease

/**
 * Lazy-list item that draws a settings page header.
 */
@Composable
internal fun SettingsPageItem(
  page: Nav.SettingsPage,
  headAlpha: Float,
  nav: Nav,
  scope: CoroutineScope,
  layer: androidx.compose.runtime.MutableState<SettingsLayer>,
  collapsing: androidx.compose.runtime.MutableState<Boolean>,
  switching: androidx.compose.runtime.MutableState<Boolean>,
  reduceMotion: Boolean,
  expand: Animatable<Float, AnimationVector1D>,
  keyboard: SoftwareKeyboardController?,
  focusManager: FocusManager,
  anchor: androidx.compose.runtime.MutableState<Rect>,
  searchQuery: androidx.compose.runtime.MutableState<String>,
) {
  val meta = settingsPageMeta(page)
  SettingsPageHead(
    title = meta.title,
    sub = meta.subtitle,
    alpha = headAlpha,
    onBack = {
      requestLayerBack(nav, scope, layer, collapsing, switching, reduceMotion, expand, keyboard, focusManager, anchor, searchQuery)
    },
  )
}

/**
 * 设置页退一层：收起输入法与焦点，展开进度收回 0 后，搜索层退出搜索并清空关键词，二级页交给
 * nav.settingsBack。收起或切换进行中时不重复触发。
 */
internal fun requestLayerBack(
  nav: Nav,
  scope: CoroutineScope,
  layer: androidx.compose.runtime.MutableState<SettingsLayer>,
  collapsing: androidx.compose.runtime.MutableState<Boolean>,
  switching: androidx.compose.runtime.MutableState<Boolean>,
  reduceMotion: Boolean,
  expand: Animatable<Float, AnimationVector1D>,
  keyboard: SoftwareKeyboardController?,
  focusManager: FocusManager,
  anchor: androidx.compose.runtime.MutableState<Rect>,
  searchQuery: androidx.compose.runtime.MutableState<String>,
) {
  // A request is dropped while a collapse or layer switch is already running, so repeated back
  // taps cannot start overlapping animations.
  if (collapsing.value || switching.value) return
  keyboard?.hide()
  focusManager.clearFocus()
  // The flag is set before launching, so a second call arriving before the coroutine starts
  // already sees the guard.
  collapsing.value = true
  scope.launch {
    try {
      // The collapse takes 180 ms, or 0 with reduced motion, and the layer change below happens
      // only after it finishes.
      expand.animateTo(0f, tween(if (reduceMotion) 0 else 180, easing = Ease.outQuart))
      if (layer.value == SettingsLayer.Search) {
        nav.settingsSearch = false
        searchQuery.value = ""
      } else {
        nav.settingsBack()
      }
      anchor.value = Rect.Zero
    } finally {
      collapsing.value = false
    }
  }
}
