/*
 * Opens capture for a kind, prefilled with the first account.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal fun startEntry(data: HomeComputed, nav: Nav, kind: String) {
  nav.openCapture(kind, NavPayload(accountId = data.accounts.first().id, kind = kind))
}
