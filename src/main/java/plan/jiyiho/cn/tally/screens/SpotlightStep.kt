/*
 * Pairs a title and body text with the TourTarget that one tour step highlights.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.TourTarget

internal class SpotlightStep(
    val title: String,
    val body: String,
    val target: TourTarget,
)
