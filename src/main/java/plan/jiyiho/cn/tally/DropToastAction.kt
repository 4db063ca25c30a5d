/*
 * Wraps nav.dropToast in a no-argument callback for later invocation.
 */
package plan.jiyiho.cn.tally

private fun dropToastAction(nav: Nav): () -> Unit = { nav.dropToast() }
