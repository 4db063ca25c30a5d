package plan.jiyiho.cn.tally.data

/** Store 的一次写入：返回 null 表示成功，否则为失败结果。 */
internal interface StoreMutation {
    operator fun invoke(db: Db): Mutation?
}
