/*
 * Renders one product-tour step: given an index, it reads that entry of SPOTLIGHT_STEPS and stacks
 * its title above its body in a left-aligned column.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * The Int is the state AnimatedContent hands in, so it must be a valid index into SPOTLIGHT_STEPS.
 */
internal val productTourLambda1: @Composable AnimatedContentScope.(Int) -> Unit = { i: Int ->
    val step = SPOTLIGHT_STEPS[i]
    Column(
            verticalArrangement = Arrangement.spacedBy(Space.s1),
            horizontalAlignment = Alignment.Start
          ) {
      // Line height scales with font size; if Type.h2 were 20 sp, this would give 27 sp.
      Text(
              text = step.title,
              color = BUBBLE_INK,
              fontSize = Type.h2,
              fontWeight = FontWeight.W600,
              lineHeight = (Type.h2.value * 1.35f).sp
            )
      Text(
              text = step.body,
              color = BUBBLE_BODY,
              fontSize = Type.body,
              lineHeight = (Type.body.value * 1.6f).sp
            )
    }
}
