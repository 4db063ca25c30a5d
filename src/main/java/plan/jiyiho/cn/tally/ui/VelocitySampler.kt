/*
 * Estimates velocity per second from successive move deltas, keeping the last timestamp and the
 * latest result in shared refs.
 */
package plan.jiyiho.cn.tally.ui

import kotlin.jvm.internal.Ref

class VelocitySampler(
    private val lastMoveAt: Ref.LongRef,
    private val velocity: Ref.FloatRef
) : (Float, Long) -> Unit {
    override fun invoke(deltaX: Float, dt: Long) {
        // dt is treated as a timestamp, and 0 means there is no earlier sample, so the first call
        // only records the time. A non-positive interval keeps the old velocity. For example, 6
        // over 12 ms gives 500.
        if (lastMoveAt.element != 0L) {
            val ms = dt - lastMoveAt.element
            if (ms > 0) velocity.element = deltaX * 1000f / ms
        }
        lastMoveAt.element = dt
    }
}
