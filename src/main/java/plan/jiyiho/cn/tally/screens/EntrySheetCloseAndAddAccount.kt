package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

/** Closes the entry sheet and opens the new-account form. */
internal class EntrySheetCloseAndAddAccount(private val nav: Nav) : () -> Unit {
  /**
   * Closes the entry sheet first, then flags the new-account form.
   */
  override operator fun invoke() {
    nav.closeEntry()
    nav.accountNew = true
  }
}
