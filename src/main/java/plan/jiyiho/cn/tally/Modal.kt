/*
 * Immutable values for a confirmation dialog (texts, danger and acknowledgement flags, optional
 * cancel and required confirm callbacks), plus an operation's outcome notice.
 */
package plan.jiyiho.cn.tally

data class Modal(
    val title: String,
    val description: String,
    val confirmLabel: String,
    val danger: Boolean = false,
    val needsAck: Boolean = false,
    val ackLabel: String? = null,
    val onCancel: (() -> Unit)? = null,
    val onConfirm: () -> Unit,
)

/** 一次操作的结果提示：ok=false 以危险色显示 [message]。 */
data class NotifyResult(val ok: Boolean, val message: String)
