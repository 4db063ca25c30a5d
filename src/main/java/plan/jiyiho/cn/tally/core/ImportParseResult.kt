package plan.jiyiho.cn.tally.core

/**
 * 账单导入解析的结果。
 */
sealed class ImportParseResult {
    /** 成功解析。 */
    data class Ok(val bill: ParsedBill) : ImportParseResult()
    /** 解析失败及原因。 */
    data class Fail(val message: String) : ImportParseResult()
}
