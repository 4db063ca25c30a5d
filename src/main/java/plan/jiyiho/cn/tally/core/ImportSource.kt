/*
 * Ties each bill import source to a stored key and a display label.
 */
package plan.jiyiho.cn.tally.core

enum class ImportSource(val key: String, val label: String) {
    WECHAT("wechat", "微信支付"),
    ALIPAY("alipay", "支付宝"),
    GENERIC("generic", "其他账单");

    companion object {
        /**
         * Linear scan by exact key; an unknown key yields null.
         */
        fun from(key: String): ImportSource? = values().firstOrNull { it.key == key }

        /** key 反查 label，未知 key 原样回显（不抛）。 */
        fun labelOf(key: String): String = from(key)?.label ?: key
    }
}
