/*
 * Stores each given value unchanged as the shared GlassMode exposure.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.GlassMode

internal val ExposureSetter: (Float) -> Unit = { GlassMode.exposure = it }
