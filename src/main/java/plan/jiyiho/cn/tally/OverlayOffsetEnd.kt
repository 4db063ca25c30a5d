/*
 * Maps height to -height/32 with integer division: 320 gives -10.
 */
package plan.jiyiho.cn.tally

private val overlayOffsetEnd: (Int) -> Int = { height -> -height / 32 }
