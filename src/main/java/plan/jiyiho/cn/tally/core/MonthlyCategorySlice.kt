/*
 * Holds one category's monthly amount and its share as a fraction.
 */
package plan.jiyiho.cn.tally.core

import kotlin.math.roundToInt

/** 月度分类占比 */
data class MonthlyCategorySlice(val name: String, val amountMinor: Long, val share: Double) {
    /**
     * Rounds to a whole percent: 0.256 gives 26.
     */
    val sharePercent: Int get() = (share * 100.0).roundToInt()
}
