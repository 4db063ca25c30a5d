/*
 * Decides whether a transaction matches a free-text search query. The query is split into
 * lowercase terms. searchableFields gathers every text form of the transaction into one lowercased
 * list: merchant, note, title, category path, accounts, tags, type, amount and dates. A
 * transaction matches when each term is found by fuzzyContains in at least one of those fields.
 */
package plan.jiyiho.cn.tally.core

/**
 * Splits on runs of ordinary whitespace and the ideographic space U+3000.
 */
private val TERM_SPLIT = Regex("[\\s\\u3000]+")

fun transactionMatchesQuery(
    txn: Transaction,
    rawQuery: String,
    accounts: List<Account>,
    categories: List<Category>,
    tags: List<Tag>,
    fallbackCurrency: String = "CNY",
): Boolean {
    val terms = rawQuery.trim().lowercase().split(TERM_SPLIT).filter { it.isNotEmpty() }
    // An empty or whitespace-only query matches every transaction.
    if (terms.isEmpty()) return true

    val fields = searchableFields(txn, accounts, categories, tags, fallbackCurrency)
    // Terms are combined with AND, but each term may match a different field.
    return terms.all { term -> fields.any { fuzzyContains(it, term) } }
}

/**
 * Adds both stored labels and their I18n.translateDynamic forms, so either wording can be
 * searched. Nulls and blanks are dropped, and the rest are lowercased to match the lowercased
 * terms.
 */
private fun searchableFields(
    txn: Transaction,
    accounts: List<Account>,
    categories: List<Category>,
    tags: List<Tag>,
    fallbackCurrency: String,
): List<String> = buildList<String?>(20) {
    add(txn.merchant)
    add(txn.visibleNote())
    add(transactionTitle(txn, categories))
    add(I18n.translateDynamic(transactionTitle(txn, categories)))
    if (txn.category_id != null) {
        add(categoryPath(categories, txn.category_id))
        add(englishCategoryPath(categories, txn.category_id))
    }
    add(transactionAccountLabel(txn, accounts))
    // Only accounts whose id is among the transaction's account ids add their name and type label.
    accounts.forEach { account ->
        if (transactionAccountIds(txn).contains(account.id)) {
            add(account.name)
            val label = accountTypeLabel(account.type)
            add(label)
            add(I18n.translateDynamic(label))
        }
    }
    tags.forEach { tag -> if (txn.tag_ids.contains(tag.id)) add(tag.name) }
    // An unknown type falls back to its raw string.
    val typeLabel = TYPE_LABELS[txn.type] ?: txn.type
    add(typeLabel)
    add(I18n.translateDynamic(typeLabel))
    add(txn.type)
    val currency = transactionCurrency(txn, accounts, fallbackCurrency)
    val formatted = Money.format(txn.amount_minor, currency)
    add(formatted)
    // Strips symbols and separators, so a formatted "¥1,234.50" also yields "1234.50".
    add(formatted.filter { it.isDigit() || it == '.' })
    add(Money.toInputString(txn.amount_minor))
    add(txn.amount_minor.toString())
    add(dayKey(txn.occurred_at))
    add(formatDate(txn.occurred_at))
    add(formatDateTime(txn.occurred_at))
    add(toDateInputValue(txn.occurred_at).take(7))
}.filterNotNull().filter { it.isNotBlank() }.map { it.lowercase() }

/**
 * Walks parent_id upward from the category, prepending each translated name so the root comes
 * first, for example "Transport / Taxi". An unknown id gives an empty string.
 */
private fun englishCategoryPath(categories: List<Category>, categoryId: String?): String {
    if (categoryId == null) return I18n.translateDynamic(categoryPath(categories, null))
    val byId = categories.associateBy { it.id }
    val names = mutableListOf<String>()
    var current = byId[categoryId]
    var guard = 0
    // The guard stops the walk after eight levels, so a parent cycle cannot loop forever.
    while (current != null && guard++ < 8) {
        names.add(0, I18n.translateDynamic(current.name))
        current = current.parent_id?.let { byId[it] }
    }
    return names.joinToString(" / ")
}

/** Substring match, or for needles of two or more chars an in-order subsequence match. */
fun fuzzyContains(haystack: String, needle: String): Boolean {
    if (needle.isEmpty()) return true
    if (haystack.contains(needle)) return true
    // A one-character needle matches only as a plain substring.
    if (needle.length < 2) return false
    // Greedy scan: with needle "ab", the haystack "xaxb" matches. The comparison is
    // case-sensitive, so callers lowercase both sides.
    var nextIndex = 0
    for (c in haystack) {
        if (c == needle[nextIndex]) {
            nextIndex++
            if (nextIndex == needle.length) return true
        }
    }
    return false
}
