package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.ParsedBackup
import plan.jiyiho.cn.tally.core.parseBackup

/** 云端明文 → ParsedBackup；明文取出失败时抛出该错误。 */
suspend fun parseCloud(plain: Result<String>): ParsedBackup = parseBackup(plain.getOrThrow())
