package plan.jiyiho.cn.tally.ui

/** Runs the toast's action, then dismisses the toast. */
private class ToastBarActionLambda(private val current: Toast, private val onDismiss: () -> Unit) :
    () -> Unit {
  override fun invoke() {
    // If the action throws, onDismiss is never reached.
    current.action?.invoke()
    onDismiss()
  }
}
