package plan.jiyiho.cn.tally.screens

/** Item key for each bill group: the group's own key. */
internal object GroupKey : Function2<Int, BillGroup, Any> {
  /**
   * The index is ignored, so a group keeps its key when it moves.
   */
  override fun invoke(idx: Int, group: BillGroup): Any = group.key
}
