/*
 * Binds one day to onSelect, giving a no-argument callback for that day.
 */
package plan.jiyiho.cn.tally.screens

internal fun selectDayAction(onSelect: (Long) -> Unit, day: Long): () -> Unit = { onSelect(day) }
