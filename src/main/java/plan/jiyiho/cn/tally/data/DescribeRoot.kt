package plan.jiyiho.cn.tally.data

// One step along a throwable's cause chain.
internal val describeRoot: (Throwable) -> Throwable? = Throwable::cause
