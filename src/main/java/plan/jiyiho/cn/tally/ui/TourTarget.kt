/*
 * Names the three screen areas whose bounds TourTargets records and looks up.
 */
package plan.jiyiho.cn.tally.ui

enum class TourTarget {
    ENTRY,

    TRANSACTIONS,

    ANALYTICS,
    }
