package plan.jiyiho.cn.tally.core

/** 备份导入被拒绝. */
class BackupRejectException(message: String) : Exception(message)
