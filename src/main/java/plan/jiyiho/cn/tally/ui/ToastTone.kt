/*
 * Lists the four tones a Toast can carry; Toast defaults to NEUTRAL.
 */
package plan.jiyiho.cn.tally.ui

enum class ToastTone { NEUTRAL, SUCCESS, WARNING, DANGER }
