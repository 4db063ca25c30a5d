/*
 * Applies a theme picked by index. The index looks up a key in themeChoices. patchSettings then
 * receives the scope, the busy state, nav and a copy of the current settings with that theme,
 * tagged "theme".
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.functions.Function1

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Store

internal class ThemeChoiceHandler(private val scope: CoroutineScope, private val settingsBusy: MutableState<String?>, private val nav: Nav) : Function1<Int, Unit> {
    override operator fun invoke(index: Int) {
      val choiceKey = themeChoices.get(index)
      patchSettings(
          scope,
          settingsBusy,
          nav,
          Store.settings.copy(theme = choiceKey),
          "theme",
      )
    }
  }
