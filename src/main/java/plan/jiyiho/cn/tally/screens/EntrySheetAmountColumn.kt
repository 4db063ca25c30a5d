/*
 * Lays out the amount entry as three parts: a text field bound to the raw string, a formatted
 * preview, and a pad that shows while the open flag is set. The field's open callback sets that
 * flag and the pad's close callback clears it, so both share one open state. Typing in the field
 * is disabled while an AI draft is present.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.ui.AmountInput
import plan.jiyiho.cn.tally.ui.AmountPad
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Ease
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** Amount field, its formatted preview and the collapsible amount pad. */
internal class EntrySheetAmountColumn(
    private val aiDraft: AiEntryDraft?,
    private val currency: String,
    private val parsed: Money.Parsed,
    private val minor: Long,
    private val scheme: Scheme,
    private val reduced: Boolean,
    private val raw: MutableState<String>,
    private val errors: MutableState<Map<String, String>>,
    private val amountPadOpen: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
      // The listeners are remembered, so recomposition reuses the same lambdas. The field shows an
      // error whenever the errors map has an "amount" key.
      AmountInput(
          value = raw.value,
          onValueChange = remember { rawValueListener(raw) },
          currency = currency,
          enabled = aiDraft == null,
          isError = errors.value["amount"] != null,
          open = amountPadOpen.value,
          onOpen = remember { { amountPadOpen.value = true } },
      )
      // The preview formats the minor amount passed in, and it is hidden whenever the parse result
      // is not Ok.
      if (parsed is Money.Parsed.Ok) {
        Text(
            Money.format(minor, currency),
            Modifier.fillMaxWidth(),
            color = scheme.inkTertiary,
            fontSize = Type.sm,
            textAlign = TextAlign.End,
        )
      }
      // With reduced motion, only fades play. Otherwise the pad also expands over 240 ms on enter
      // and shrinks over 180 ms on exit.
      AnimatedVisibility(
          amountPadOpen.value,
          enter =
              if (reduced) {
                fadeIn(tween(180))
              } else {
                expandVertically(tween(240, easing = Ease.outQuart)) + fadeIn(tween(180))
              },
          exit =
              if (reduced) {
                fadeOut(tween(180))
              } else {
                shrinkVertically(tween(180, easing = Ease.outQuart)) + fadeOut(tween(180))
              },
      ) {
        // The pad edits the same raw state through its own listener. Its last callback clears the
        // open flag, which hides the pad.
        AmountPad(
            raw.value,
            remember { padRawListener(raw) },
            currency,
            remember { { amountPadOpen.value = false } },
        )
      }
    }
  }
}
