/*
 * Holds one toast's text, tone, optional labelled action and display duration in milliseconds.
 */
package plan.jiyiho.cn.tally.ui

data class Toast(
    val text: String,
    val tone: ToastTone = ToastTone.NEUTRAL,
    val action: (() -> Unit)? = null,
    val actionLabel: String? = null,
    val durationMs: Int = 3200,
)
