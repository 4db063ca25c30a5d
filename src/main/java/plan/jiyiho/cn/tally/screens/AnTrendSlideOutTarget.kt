/*
 * Gives outgoing content a slide target of minus one third of its height, so 90 slides up to -30.
 */
package plan.jiyiho.cn.tally.screens

internal object AnTrendSlideOutTarget : (Int) -> Int { override fun invoke(x: Int): Int = -x / 3 }
