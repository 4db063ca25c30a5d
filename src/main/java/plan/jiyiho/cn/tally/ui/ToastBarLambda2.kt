package plan.jiyiho.cn.tally.ui

// Identity offset for the toast's second slide: hands back the given value unchanged.
private object ToastBarExitOffset : (Int) -> Int {
  /**
   * Stateless, so one shared instance serves every toast that uses it.
   */
  override fun invoke(value: Int): Int = value
}
