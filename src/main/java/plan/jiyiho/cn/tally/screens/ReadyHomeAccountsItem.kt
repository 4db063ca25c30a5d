package plan.jiyiho.cn.tally.screens
