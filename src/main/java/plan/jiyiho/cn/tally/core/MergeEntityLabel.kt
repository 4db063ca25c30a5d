package plan.jiyiho.cn.tally.core

/** 记录类别的中文标签；未知类别统一显示为「记录」。 */
fun mergeEntityLabel(entity: String): String =
    when (entity) {
        "transaction" -> "账单"
        "category" -> "分类"
        "account" -> "账户"
        "tag" -> "标签"
        "goal" -> "攒钱目标"
        "savings_entry" -> "攒钱记录"
        "settings" -> "设置"
        else -> "记录"
    }
