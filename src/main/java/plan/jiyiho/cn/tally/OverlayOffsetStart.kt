package plan.jiyiho.cn.tally

// Offset by a small fraction of the height.
private val overlayOffsetStart: (Int) -> Int = { height -> -height / 32 }
