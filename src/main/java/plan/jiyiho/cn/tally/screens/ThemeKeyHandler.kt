/*
 * Applies a colour theme by key. On each call, patchSettings receives a copy of the current
 * settings with color_theme replaced, under the same "theme" tag. The settings are read when the
 * handler is invoked, not when it is built.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.functions.Function0

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Store

internal class ThemeKeyHandler(private val key: String, private val scope: CoroutineScope, private val settingsBusy: MutableState<String?>, private val nav: Nav) : Function0<Unit> {
    override operator fun invoke() {
      patchSettings(
          scope,
          settingsBusy,
          nav,
          Store.settings.copy(color_theme = key),
          "theme",
      )
    }
  }
