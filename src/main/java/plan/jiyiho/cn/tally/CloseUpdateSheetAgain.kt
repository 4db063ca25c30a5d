/*
 * Returns a callback that hides the update sheet by clearing updateSheet.
 */
package plan.jiyiho.cn.tally

private fun closeUpdateSheetAgain(nav: Nav): () -> Unit = { nav.updateSheet = false }
