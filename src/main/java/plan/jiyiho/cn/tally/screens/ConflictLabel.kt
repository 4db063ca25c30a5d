package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.MergeConflict

/**
 * Translated entity label, then the title in 「」: label "Note", title "Rent" gives Note「Rent」.
 */
fun conflictLabel(c: MergeConflict): String {
    val L = I18n.translate(c.entityLabel)
    return "$L「${c.title}」"
}
