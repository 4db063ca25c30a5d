/*
 * Starts a new entry through the context-supplied Nav when called.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

context(nav: Nav)
private fun AnalyticsEmptyRecord() {
  nav.startEntry()
}
