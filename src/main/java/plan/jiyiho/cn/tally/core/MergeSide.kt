package plan.jiyiho.cn.tally.core

/** 冲突字段的裁决：保留本机 / 采用远端。 */
enum class MergeSide { LOCAL, REMOTE }
