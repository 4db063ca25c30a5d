/*
 * Keeps one observable rectangle per TourTarget, each Rect.Zero until assigned.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * TourTarget 在屏幕上的矩形。
 *
 * 默认 Rect.Zero。
 */
object TourTargets {
    /**
     * Snapshot state, so composables reading it recompose when it is reassigned.
     */
    var entry by mutableStateOf(Rect.Zero)
    var transactions by mutableStateOf(Rect.Zero)
    var analytics by mutableStateOf(Rect.Zero)

    /**
     * The exhaustive when forces a new TourTarget value to get a branch here.
     */
    fun rect(target: TourTarget): Rect = when (target) {
        TourTarget.ENTRY -> entry
        TourTarget.TRANSACTIONS -> transactions
        TourTarget.ANALYTICS -> analytics
    }
}
