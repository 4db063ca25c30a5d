/*
 * Animation durations in milliseconds, from TAP at 120 up to MORPH at 420.
 */
package plan.jiyiho.cn.tally.ui.theme

/**
 * Motion durations in milliseconds.
 */
object Motion {
    const val TAP = 120
    const val FAST = 180
    const val BASE = 240
    const val SMOOTH = 400
    const val SNAPPY = 260
    const val MORPH = 420

}
