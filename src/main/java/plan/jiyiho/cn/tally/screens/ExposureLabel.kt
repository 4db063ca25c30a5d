/*
 * Signed two-decimal EV text: 0.5 gives "+0.50 EV", -1 gives "-1.00 EV".
 */
package plan.jiyiho.cn.tally.screens

internal val ExposureLabel: (Float) -> String = { "%+.2f EV".format(it) }
