/*
 * Labels a period by its index as decimal text, so index 3 gives "3".
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.InstallmentPeriod

private object PeriodIndexLabel : (InstallmentPeriod) -> CharSequence {
    override fun invoke(it: InstallmentPeriod) = it.index.toString()
}
