package plan.jiyiho.cn.tally.data

/** Store 的加载状态。 */
enum class StoreStatus { LOADING, READY, ERROR }
