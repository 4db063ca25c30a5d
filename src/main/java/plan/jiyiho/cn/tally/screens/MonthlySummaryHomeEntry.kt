/*
 * Pairs a month key with its MonthlySummary and a read flag.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.MonthlySummary

data class MonthlySummaryHomeEntry(val monthKey: String, val summary: MonthlySummary, val read: Boolean)
