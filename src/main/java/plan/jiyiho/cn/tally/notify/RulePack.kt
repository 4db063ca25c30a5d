/*
 * Holds the keyword lists, package-name lists, a package-to-display-name map and two boolean flags
 * as one immutable rule set, with BUILT_IN as the default. fromJson builds a new set from JSON
 * text, reading each field on its own and taking the BUILT_IN value whenever that field is
 * missing, of the wrong type or yields nothing usable. List fields pass through one local helper
 * that trims, truncates, de-duplicates and caps entries. Any exception during parsing makes the
 * whole call return null rather than a partly built set.
 */
package plan.jiyiho.cn.tally.notify

import org.json.JSONObject

// 结构化rule包:加载只用JSONObject。内置BUILT_IN=默认关键词+已知APP表,
// 远端规则包缺字段或字段为空时逐项退回内置值。
data class RulePack(
    val expenseWords: List<String>, val incomeWords: List<String>, val strongWords: List<String>,
    val requestWords: List<String>, val failureWords: List<String>, val refundWords: List<String>,
    val transferWords: List<String>, val actualLabels: List<String>, val paymentLabels: List<String>,
    val incomeLabels: List<String>, val labeledLabels: List<String>, val balanceWords: List<String>,
    val promoBefore: List<String>, val promoAfter: List<String>,
    val genericMerchants: List<String>, val billCues: List<String>, val paymentAppHints: List<String>,
    val chatServiceCues: List<String>, val chatApps: List<String>, val knownApps: Map<String, String>,
    val autoEntry: Boolean = true, val upload: Boolean = true,
) {
    companion object {
        // 内置默认规则
        val BUILT_IN = RulePack(
            expenseWords = listOf("支付", "付款", "消费", "扣款", "扣费", "支出", "转出", "已付", "付款给"),
            incomeWords = listOf("收款", "入账", "收入", "到账", "收到", "转入", "存入", "汇入", "工资"),
            strongWords = listOf("支付", "付款", "消费", "收款", "退款", "退回", "转账", "入账", "扣款", "支出", "收入", "交易", "账单", "还款", "借款", "信用卡", "花呗", "零钱", "到账", "汇入", "汇出", "扣费", "存入", "工资"),
            requestWords = listOf("请收款", "待收款", "收款请求", "待接收", "等待收款", "转账请求"),
            failureWords = listOf("支付失败", "付款失败", "交易失败", "退款失败", "转账失败", "未支付", "待支付", "支付中", "处理中", "已取消", "已关闭", "交易关闭"),
            refundWords = listOf("退款", "退回"),
            transferWords = listOf("还款", "借款", "贷款", "放款"),
            actualLabels = listOf("实付", "实际支付", "实际付款", "实际金额", "付款金额", "支付金额", "扣款金额"),
            paymentLabels = listOf("支付", "付款", "消费", "支出", "扣款", "扣费", "转出", "已付", "付款给"),
            incomeLabels = listOf("退款", "收款", "入账", "收入", "到账", "转入", "存入", "汇入", "工资"),
            labeledLabels = listOf("订单金额", "金额", "合计", "总计", "共计"),
            balanceWords = listOf("余额", "结余", "额度", "限额"),
            promoBefore = listOf("优惠", "立减", "返现", "红包", "积分", "满", "减", "返", "省", "送"),
            promoAfter = listOf("流量", "红包", "优惠券", "券", "积分", "奖励", "抽奖", "返现", "立减", "满减"),
            genericMerchants = listOf("商户", "商家", "对方", "账户", "银行卡", "收款方"),
            billCues = listOf("支付", "付款", "消费", "扣款", "扣费", "支出", "转出", "已付", "收款", "入账", "收入", "到账", "转入", "退款", "退回", "转账", "账单", "交易", "还款", "借款", "余额", "银行", "花呗", "零钱"),
            paymentAppHints = listOf("支付", "银行", "钱包", "信用", "pay", "bank", "wallet", "credit"),
            chatServiceCues = listOf("支付", "收款", "转账", "零钱", "银行", "账单", "交易"),
            chatApps = listOf("com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim",
                "com.alibaba.android.rimet", "com.ss.android.lark", "org.telegram.messenger",
                "com.whatsapp"),
            knownApps = mapOf(
                "com.tencent.mm" to "微信",
                "com.eg.android.AlipayGphone" to "支付宝",
                "com.ss.android.ugc.aweme" to "抖音",
                "com.ss.android.ugc.aweme.lite" to "抖音极速版",
            ),
        )

        /**
         * The check runs before each insert, so a remote map keeps at most 200 entries in JSON key
         * iteration order.
         */
        private const val MAX_KNOWN_APPS = 200

        // 解析rule包JSON;不可用/损坏→null(调用方退内置),不抛异常。
        fun fromJson(text: String): RulePack? = try {
            // Malformed text makes the JSONObject constructor throw JSONException, which the catch
            // at the end turns into null.
            val o = JSONObject(text)
            // Example with maxLen 24: the array [" 支付 ", "支付", ""] becomes ["支付"], since trimming
            // merges the first two entries and the empty one is dropped.
            fun strs(key: String, fallback: List<String>, maxItems: Int, maxLen: Int): List<String> {
                // optJSONArray returns null both for a missing key and for a non-array value, so
                // either case keeps the whole BUILT_IN list.
                val a = o.optJSONArray(key) ?: return fallback
                // The initial capacity is bounded by maxItems, so a very long remote array does
                // not cause a large allocation up front.
                val out = ArrayList<String>(minOf(a.length(), maxItems))
                for (i in 0 until a.length()) {
                    // Truncation comes after trim, so two long entries that share their first
                    // maxLen characters collapse into one entry at the duplicate check.
                    val v = a.optString(i).trim().take(maxLen)
                    if (v.isNotEmpty() && !out.contains(v)) out.add(v)
                    // Once the cap is reached, the remaining array elements are not read.
                    if (out.size >= maxItems) break
                }
                // If every element was blank or a duplicate, the field falls back to BUILT_IN, so
                // no list in the result can be empty.
                return out.ifEmpty { fallback }
            }
            fun knownApps(): Map<String, String> {
                // A missing or non-object knownApps keeps the entire built-in map.
                val m = o.optJSONObject("knownApps") ?: return BUILT_IN.knownApps
                val out = linkedMapOf<String, String>()
                for (k in m.keys()) {
                    if (out.size >= MAX_KNOWN_APPS) break
                    val v = m.optString(k).trim().take(32)
                    // Values are trimmed and cut to 32 characters but keys are used as given.
                    // Entries with a blank key or an empty value are skipped and do not count
                    // toward the cap.
                    if (k.isNotBlank() && v.isNotEmpty()) out[k] = v
                }
                // A non-empty remote map replaces the built-in map entirely rather than merging
                // with it, so built-in packages it omits lose their display names.
                return if (out.isEmpty()) BUILT_IN.knownApps else out
            }
            fun flag(key: String, fallback: Boolean): Boolean {
                val flags = o.optJSONObject("flags") ?: return fallback
                // A present key with a value optBoolean cannot read as a boolean also yields the
                // fallback.
                return if (flags.has(key)) flags.optBoolean(key, fallback) else fallback
            }
            // Per-field limits: keyword and label lists allow 12 to 24 characters per entry, while
            // chatApps allows 120 so that long package names survive intact.
            RulePack(
                expenseWords = strs("expenseWords", BUILT_IN.expenseWords, 60, 24),
                incomeWords = strs("incomeWords", BUILT_IN.incomeWords, 60, 24),
                strongWords = strs("strongWords", BUILT_IN.strongWords, 60, 24),
                requestWords = strs("requestWords", BUILT_IN.requestWords, 40, 24),
                failureWords = strs("failureWords", BUILT_IN.failureWords, 60, 24),
                refundWords = strs("refundWords", BUILT_IN.refundWords, 40, 24),
                transferWords = strs("transferWords", BUILT_IN.transferWords, 40, 24),
                actualLabels = strs("actualLabels", BUILT_IN.actualLabels, 40, 16),
                paymentLabels = strs("paymentLabels", BUILT_IN.paymentLabels, 40, 16),
                incomeLabels = strs("incomeLabels", BUILT_IN.incomeLabels, 40, 16),
                labeledLabels = strs("labeledLabels", BUILT_IN.labeledLabels, 40, 16),
                balanceWords = strs("balanceWords", BUILT_IN.balanceWords, 40, 12),
                promoBefore = strs("promoBefore", BUILT_IN.promoBefore, 40, 12),
                promoAfter = strs("promoAfter", BUILT_IN.promoAfter, 40, 16),
                genericMerchants = strs("genericMerchants", BUILT_IN.genericMerchants, 40, 16),
                billCues = strs("billCues", BUILT_IN.billCues, 80, 24),
                paymentAppHints = strs("paymentAppHints", BUILT_IN.paymentAppHints, 40, 24),
                chatServiceCues = strs("chatServiceCues", BUILT_IN.chatServiceCues, 40, 16),
                chatApps = strs("chatApps", BUILT_IN.chatApps, 40, 120),
                knownApps = knownApps(),
                autoEntry = flag("autoEntry", BUILT_IN.autoEntry),
                upload = flag("upload", BUILT_IN.upload),
            )
        } catch (_: Exception) { null }
    }
}
