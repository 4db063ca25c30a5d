/*
 * Enumerates four tone values: PRIMARY, GHOST, SOFT and DANGER.
 */
package plan.jiyiho.cn.tally.ui

enum class BtnTone { PRIMARY, GHOST, SOFT, DANGER }
