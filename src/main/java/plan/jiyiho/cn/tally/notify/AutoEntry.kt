/*
 * Keeps auto-entry draft ids unique, merges notification text and decides whether a payment was
 * already handled. Handled lookups use two keys built from package, type and amount: an exact key
 * that adds a normalized merchant, valid for 24 hours, and a loose key valid for 30 minutes.
 */
package plan.jiyiho.cn.tally.notify

/** Pure helpers for the auto-entry flow (no Android deps). */

// 「同起始标识碰撞 → 追加自增序号」：保证草稿 id 在 existing 里互斥。
fun uniqueDraftId(slotId: String, postedAt: Long, existing: Collection<AutoDraft>): String {
    val base = "$slotId@$postedAt"
    if (existing.none { it.id == base }) return base
    var n = 1
    // If base and base#1 both exist, n stops at 2 and the id is base#2.
    while (existing.any { it.id == "$base#$n" }) n++
    return "$base#$n"
}

// 各段去首尾空白、丢弃空段、去重后按行拼接。
fun mergeNotificationBody(vararg parts: String): String =
    parts.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("\n")

// 宽松窗口：30 分钟。
const val HANDLED_LOOSE_WINDOW_MS = 30 * 60_000L
// 精确窗口：24h。
const val HANDLED_EXACT_WINDOW_MS = 24 * 60 * 60_000L

private val MERCHANT_SPACE = Regex("[\\s\\u3000]+")
/**
 * Removes ASCII and ideographic spaces and lowercases, so merchant names differing only in spacing
 * or case share a key.
 */
fun merchantKeyOf(raw: String): String = raw.trim().lowercase().replace(MERCHANT_SPACE, "")

// 包+方向+金额（不含商户）：宽松键。
fun handledLooseKey(packageName: String, type: String, amountMinor: Long): String = "$packageName|$type|$amountMinor"

// 包+方向+金额+商户（规范化）：精确键。
fun handledExactKey(packageName: String, type: String, amountMinor: Long, merchant: String): String =
    handledLooseKey(packageName, type, amountMinor) + "|" + merchantKeyOf(merchant)

// 查取消态：精确键 24h 内命中，或宽松键 30 分钟内命中。
fun isHandledPayment(
    handled: Map<String, Long>,
    packageName: String,
    type: String,
    amountMinor: Long,
    merchant: String,
    now: Long,
): Boolean {
    // Age is now minus the stored time, so a future timestamp gives a negative age and still
    // counts as handled.
    handled[handledExactKey(packageName, type, amountMinor, merchant)]?.let { if (now - it <= HANDLED_EXACT_WINDOW_MS) return true }
    handled[handledLooseKey(packageName, type, amountMinor)]?.let { if (now - it <= HANDLED_LOOSE_WINDOW_MS) return true }
    return false
}

// 草稿 id 归一：无重复时原样返回；重复 id 追加自增序号拍平。
fun normalizeDraftIds(items: List<AutoDraft>): List<AutoDraft> {
    if (items.map { it.id }.toSet().size == items.size) return items
    val seen = HashSet<String>()
    return items.map { d ->
        if (seen.add(d.id)) d else {
            var n = 1
            // Suffixed ids also go into seen, so for a, a, a#1 the last becomes a#1#1.
            while (!seen.add(d.id + "#" + n)) n++
            d.copy(id = d.id + "#" + n)
        }
    }
}
