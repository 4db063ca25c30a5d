package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.Privacy

// 把（币种, 金额）对格式化为金额文案。
private object PendingLineAmount : (Pair<String, Long>) -> CharSequence {
    /**
     * Pair order is (currency, amount), reversed for the call, with withSign = true.
     */
    override fun invoke(
        line: Pair<String, Long>,
    ): CharSequence = Privacy.signed(line.second, line.first, withSign = true)
}
