package plan.jiyiho.cn.tally.ui

// 隐藏范围：仅汇总或全部。
enum class HideScope { SUMMARY, ALL }
