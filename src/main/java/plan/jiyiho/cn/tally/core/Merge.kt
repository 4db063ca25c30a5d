/*
 * Merges a local and a remote snapshot against an optional common ancestor, one record id or one
 * settings key at a time. `plan` runs the analysis with no user choices to collect the conflicts
 * and change counts. `apply` reruns the same analysis with the user's choices, keyed
 * `"<entity>:<id>"` or `"settings:<key>"`. Each run merges the six record lists through
 * `mergeList` and `decide`, then merges settings key by key. It then brings back accounts,
 * categories and goals that merged records still reference, and rejects the result if the
 * integrity checks report any issue. `Renderer` turns conflicting field values into readable text
 * for the conflict list.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * 三方合并：两侧各自与共同祖先比对，彼此不相关的修改自动合入，
 * 同时改了同一记录的才是冲突。
 * 纯函数，不做 IO。
 */
object Merge {

    /**
     * With no choices, every conflict falls back to the local side. Only the conflicts, counts and
     * kept messages are stored, together with the inputs, so `apply` can recompute everything from
     * scratch later.
     */
    fun plan(base: Snapshot?, local: Snapshot, remote: Snapshot, remoteRevision: Long = 0): MergePlan {
        val a = analyze(base, local, remote, emptyMap())
        return MergePlan(base, local, remote, remoteRevision, a.conflicts, a.counts, a.kept)
    }

    /** 按用户选择的解决方案应用；解决方案覆盖的是整条记录。 */
    fun apply(plan: MergePlan, choices: Map<String, MergeSide>): MergeResult {
        // Recomputes the whole merge from the stored inputs instead of patching the planned
        // result. A conflict the user left unanswered still resolves to `LOCAL`.
        val a = analyze(plan.base, plan.local, plan.remote, choices)
        val merged = a.snapshot
        // Success needs both a snapshot and an empty rejection list, so integrity issues caused by
        // the chosen sides block the merge.
        return if (merged != null && a.rejection.isEmpty()) MergeResult.Ok(merged, a.kept)
        else MergeResult.Rejected(a.rejection.ifEmpty { listOf("合并结果为空，已停止") })
    }

    /** 内容是否一致（忽略 updated_at 与 created_at）。 */
    fun sameContent(a: Snapshot, b: Snapshot): Boolean =
        sameList(a.accounts, b.accounts, ::accountJson) &&
            sameList(a.transactions, b.transactions, ::transactionJson) &&
            sameList(a.categories, b.categories, ::categoryJson) &&
            sameList(a.tags, b.tags, ::tagJson) &&
            sameList(a.savings_goals, b.savings_goals, ::savingsGoalJson) &&
            sameList(a.savings_entries, b.savings_entries, ::savingsEntryJson) &&
            stableStringify(normalizedSettings(a.settings)) == stableStringify(normalizedSettings(b.settings))

    // ---------- 单记录三方决策 ----------

    /** 单条记录的决策：采用某一侧，或冲突。 */
    private sealed class Decision<T> {
        // `value` null means the record ends up absent. `count` is true only for a one-sided
        // change, which is what `Counter` tallies.
        data class Take<T>(val side: MergeSide, val value: T?, val count: Boolean) : Decision<T>()
        // Either side may be null, which represents delete versus edit.
        data class Conflict<T>(val local: T?, val remote: T?) : Decision<T>()
    }

    /**
     * 三方决策：
     * - 两侧与基线一致 → 基线；一侧改、另一侧未动 → 改的一侧；两侧改成一样 → 一侧；
     * - 两侧改成不同结果 → 冲突；删除 vs 修改是普通的勾选冲突（按选定侧原样采用）；
     * - 无基线：相同或单侧独有自动采纳，不同为冲突。
     */
    private fun <T> decide(
        base: T?, local: T?, remote: T?,
        sameEntity: (T?, T?) -> Boolean,
    ): Decision<T> {
        // Absent on both sides, including a deletion made on both sides, emits nothing and counts
        // nothing.
        if (local == null && remote == null) return Decision.Take(MergeSide.LOCAL, null, false)
        // The order of the checks matters. Identical sides are tested first, so matching edits on
        // both sides are never counted as a change. Example: base amount 100, local 100, remote
        // 150 → the second check takes remote and counts a remote update.
        if (base != null) {
            return when {
                sameEntity(local, remote) -> Decision.Take(MergeSide.REMOTE, remote, false)
                // Local is unchanged, so whatever remote did wins. A null remote here is a remote
                // deletion: `basePresent` is true and `valuePresent` is false.
                sameEntity(local, base) -> Decision.Take(MergeSide.REMOTE, remote, true)
                sameEntity(remote, base) -> Decision.Take(MergeSide.LOCAL, local, true)
                else -> Decision.Conflict(local, remote)
            }
        }
        // Without an ancestor nothing tells edits from additions, so a record seen on one side
        // only is adopted as that side's addition.
        return when {
            local != null && remote != null ->
                if (sameEntity(local, remote)) Decision.Take(MergeSide.LOCAL, local, false)
                else Decision.Conflict(local, remote)
            // `count` is true and `b` is null, so `Counter` books this as `localAdded`.
            local != null -> Decision.Take(MergeSide.LOCAL, local, true)
            else -> Decision.Take(MergeSide.REMOTE, remote, true)
        }
    }

    // ---------- 合并 ----------

    private class Analyzed(
        val snapshot: Snapshot?,
        val conflicts: List<MergeConflict>,
        val counts: MergeCounts,
        val kept: List<String>,
        val rejection: List<String>,
    )

    /**
     * Tallies one-sided changes per side across all entity types of one analysis, because a single
     * instance is shared by every `mergeList` call.
     */
    private class Counter {
        var localAdded = 0; var localDeleted = 0; var localUpdated = 0
        var remoteAdded = 0; var remoteDeleted = 0; var remoteUpdated = 0
        /**
         * Classifies by whether the ancestor had the record and whether the taken value exists.
         * Example: REMOTE, `basePresent` true, `valuePresent` false → `remoteDeleted`. Both flags
         * false matches no branch, so nothing is counted.
         */
        fun record(side: MergeSide, basePresent: Boolean, valuePresent: Boolean, count: Boolean) {
            if (!count) return
            if (side == MergeSide.LOCAL) when {
                !valuePresent && basePresent -> localDeleted++
                valuePresent && !basePresent -> localAdded++
                valuePresent -> localUpdated++
            } else when {
                !valuePresent && basePresent -> remoteDeleted++
                valuePresent && !basePresent -> remoteAdded++
                valuePresent -> remoteUpdated++
            }
        }
        /**
         * `MergeCounts` takes added, updated, deleted per side, an order that differs from the
         * field declarations above.
         */
        fun toCounts() = MergeCounts(localAdded, localUpdated, localDeleted, remoteAdded, remoteUpdated, remoteDeleted)
    }

    /**
     * The steps must run in this order. Lists and settings are decided first. Reference repair
     * comes next, so a transaction whose account was removed on the other side gets that account
     * back. The integrity checks run last, on the repaired draft.
     */
    private fun analyze(
        base: Snapshot?, local: Snapshot, remote: Snapshot, choices: Map<String, MergeSide>,
    ): Analyzed {
        val counts = Counter()
        val conflicts = ArrayList<MergeConflict>()
        // Built once per analysis, so both sides' id lookups are indexed a single time for all
        // conflict rendering.
        val ref = Renderer(local, remote)

        // The entity string is the prefix of the choice key (`"account:<id>"`). The same string
        // selects the `type` and currency branches in `Renderer`.
        val accounts = mergeList(
            "account", base, local, remote,
            { it.accounts }, { it.id }, ::accountJson,
            { a, s -> accountTitle(a, s) }, { a, s -> accountSubtitle(a, s) },
            choices, counts, conflicts, ref,
        )
        val transactions = mergeList(
            "transaction", base, local, remote,
            { it.transactions }, { it.id }, ::transactionJson,
            { t, s -> transactionTitleOf(t, s) }, { t, s -> transactionSubtitleOf(t, s) },
            choices, counts, conflicts, ref,
        )
        val categories = mergeList(
            "category", base, local, remote,
            { it.categories }, { it.id }, ::categoryJson,
            { c, s -> categoryTitle(c, s) }, { c, s -> categorySubtitle(c, s) },
            choices, counts, conflicts, ref,
        )
        val tags = mergeList(
            "tag", base, local, remote,
            { it.tags }, { it.id }, ::tagJson,
            { t, s -> tagTitle(t, s) }, { t, s -> tagSubtitle(t, s) },
            choices, counts, conflicts, ref,
        )
        val goals = mergeList(
            "goal", base, local, remote,
            { it.savings_goals }, { it.id }, ::savingsGoalJson,
            { g, s -> goalTitle(g, s) }, { g, s -> goalSubtitle(g, s) },
            choices, counts, conflicts, ref,
        )
        val entries = mergeList(
            "savings_entry", base, local, remote,
            { it.savings_entries }, { it.id }, ::savingsEntryJson,
            { e, s -> entryTitle(e, s) }, { e, s -> entrySubtitle(e, s) },
            choices, counts, conflicts, ref,
        )
        val settings = mergeSettings(base, local, remote, choices, conflicts, ref)

        // Positional constructor arguments: settings sits fifth, before goals and entries.
        val draft = Snapshot(accounts, transactions, categories, tags, settings, goals, entries)
        val kept = ArrayList<String>()
        // `kept` receives one message per record brought back by the repair.
        val repaired = repairReferences(draft, local, remote, kept)
        // Finance checks run on the `toFinanceData` view, and the savings checks run on the
        // snapshot itself. Any issue at all rejects the merge.
        val integrity = integrityIssues(repaired.toFinanceData()) + savingsIntegrityIssues(repaired)
        val rejection = integrity.map { it.message }
        // Conflicts and counts are returned even when rejected, so a plan can still list conflicts
        // when the default local resolution fails integrity.
        return Analyzed(if (rejection.isEmpty()) repaired else null, conflicts, counts.toCounts(), kept, rejection)
    }

    /**
     * Entity-independent merge of one record list. `select` picks the list, `id` keys it, and
     * `json` supplies the form used for comparison and field diffs.
     */
    private fun <T> mergeList(
        entity: String,
        base: Snapshot?, local: Snapshot, remote: Snapshot,
        select: (Snapshot) -> List<T>,
        id: (T) -> String,
        json: (T) -> JSONObject,
        title: (T, Snapshot) -> String,
        subtitle: (T, Snapshot) -> String,
        choices: Map<String, MergeSide>,
        counts: Counter,
        conflicts: MutableList<MergeConflict>,
        ref: Renderer,
    ): List<T> {
        // `associateBy` keeps the last element when ids repeat, so a duplicated id yields a single
        // record.
        val baseById = base?.let { select(it).associateBy(id) }
        val localById = select(local).associateBy(id)
        val remoteById = select(remote).associateBy(id)
        val out = ArrayList<T>()
        // 先本地后远端，按 id 去重
        val ids = (localById.keys + remoteById.keys).toList()
        // The id order is local ids first, then remote-only ids. Ids present only in the ancestor,
        // meaning deleted on both sides, are never visited, so they vanish without being counted.
        for (i in ids) {
            val b = baseById?.get(i); val l = localById[i]; val r = remoteById[i]
            // Equality ignores `updated_at` and `created_at`, so a bare timestamp bump is not an
            // edit.
            val decision = decide(b, l, r) { x, y -> sameEntity(x, y, json) }
            when (decision) {
                is Decision.Take -> {
                    // A null value with a present base is recorded as a deletion by the chosen
                    // side.
                    counts.record(decision.side, b != null, decision.value != null, decision.count)
                    decision.value?.let(out::add)
                }
                is Decision.Conflict -> {
                    // Without a stored choice the local version wins. A null chosen side means the
                    // deletion is kept.
                    val picked = choices["$entity:$i"] ?: MergeSide.LOCAL
                    (if (picked == MergeSide.LOCAL) l else r)?.let(out::add)
                    // The title prefers the local version. It is rendered against that version's
                    // own snapshot, so names resolve on the side the record came from.
                    val label = l ?: r ?: continue
                    val snap = if (l != null) local else remote
                    // The deletion flags need an ancestor record; without one a one-sided record
                    // is never a conflict.
                    conflicts += MergeConflict(
                        entity, i, title(label, snap), subtitle(label, snap),
                        conflictFields(entity, l, r, json, ref),
                        localDeleted = l == null && b != null,
                        remoteDeleted = r == null && b != null,
                    )
                }
            }
        }
        // The output follows the id order above: local records, then remote-only ones.
        return out
    }

    /**
     * Settings are merged per key of the normalized JSON, so two sides changing different settings
     * never conflict. Each conflicting key becomes its own `"settings:<key>"` choice.
     */
    private fun mergeSettings(
        base: Snapshot?, local: Snapshot, remote: Snapshot,
        choices: Map<String, MergeSide>, conflicts: MutableList<MergeConflict>, ref: Renderer,
    ): AppSettings {
        val l = normalizedSettings(local.settings)
        val r = normalizedSettings(remote.settings)
        val bjson = base?.let { normalizedSettings(it.settings) }
        val chosenJson = HashMap<String, Any?>()
        // Insertion order keeps keys in ancestor, local, remote order, which is also the order
        // conflicts are reported in.
        val keys = LinkedHashSet<String>().apply {
            bjson?.let { addAll(it.keys().asSequence()) }
            addAll(l.keys().asSequence())
            addAll(r.keys().asSequence())
        }
        for (key in keys) {
            // The schema version is not decided per side. The result takes the larger of the two
            // versions below.
            if (key == "schema_version") continue
            // `JSONObject.NULL` is mapped to Kotlin null so `decide` treats it as absent. Example:
            // `demo_seeded_at` null on both sides → both null → nothing taken, and the key's value
            // stays null.
            val b = bjson?.opt(key)?.let { if (bjson.isNull(key)) null else it }
            val lv = if (l.isNull(key)) null else l.opt(key)
            val rv = if (r.isNull(key)) null else r.opt(key)
            // `mergeSettingSame` compares stable serializations, so nested values such as
            // `category_budgets` compare structurally.
            when (val decision = decide(b, lv, rv, ::mergeSettingSame)) {
                is Decision.Take -> chosenJson[key] = decision.value
                is Decision.Conflict -> {
                    // Subtitle and field list are fixed for settings: one `MergeFieldChange`
                    // holding each side's rendered value.
                    val picked = choices["settings:$key"] ?: MergeSide.LOCAL
                    chosenJson[key] = if (picked == MergeSide.LOCAL) lv else rv
                    conflicts += MergeConflict(
                        "settings", key, mergeFieldLabel(key), "设置",
                        listOf(MergeFieldChange(key, mergeFieldLabel(key), ref.fieldText("settings", key, lv, l, true), ref.fieldText("settings", key, rv, r, false))),
                    )
                }
            }
        }
        // The copy starts from local, so any `AppSettings` field outside the normalized keys
        // always comes from local. Merged values of the wrong type fall back to local, except
        // `demo_seeded_at`, which becomes null. The monthly budget is clamped to zero or more.
        return local.settings.copy(
            theme = mergeSettingText(chosenJson, "theme", local.settings.theme),
            color_theme = mergeSettingText(chosenJson, "color_theme", local.settings.color_theme),
            default_currency = mergeSettingText(chosenJson, "default_currency", local.settings.default_currency),
            locale = mergeSettingText(chosenJson, "locale", local.settings.locale),
            financial_period_settings = FinancialPeriodSettings(
                (chosenJson["month_start_day"] as? Number)?.toInt() ?: local.settings.financial_period_settings.month_start_day,
            ),
            monthly_budget_minor = mergeSettingLong(chosenJson, "monthly_budget_minor", local.settings.monthly_budget_minor).coerceAtLeast(0),
            category_budgets = mergeSettingBudgets(chosenJson),
            schema_version = maxOf(local.settings.schema_version, remote.settings.schema_version),
            demo_seeded_at = (chosenJson["demo_seeded_at"] as? Number)?.toLong(),
        )
    }

    // 设置值按稳定序列化比较，null 视同 JSONObject.NULL。
    internal fun mergeSettingSame(a: Any?, b: Any?): Boolean = stableStringify(a ?: JSONObject.NULL) == stableStringify(b ?: JSONObject.NULL)
    /**
     * Falls back when the key is missing, null or not a string.
     */
    private fun mergeSettingText(values: Map<String, Any?>, key: String, fallback: String): String = values[key] as? String ?: fallback
    /**
     * Any JSON number is accepted and truncated to `Long`; a non-number falls back.
     */
    private fun mergeSettingLong(values: Map<String, Any?>, key: String, fallback: Long): Long = (values[key] as? Number)?.toLong() ?: fallback
    /**
     * Drops non-positive limits. Non-numeric values read as 0 through `optLong` and are also
     * dropped. Example: `{"food":5000,"rent":0}` → `{"food":5000}`. A missing or non-object value
     * gives an empty map, not local's budgets.
     */
    private fun mergeSettingBudgets(values: Map<String, Any?>): Map<String, Long> {
        val source = values["category_budgets"] as? JSONObject ?: return emptyMap()
        if (source.length() == 0) return emptyMap()
        return buildMap {
            source.keys().forEach { key ->
                val limit = source.optLong(key, 0)
                if (limit > 0) put(key, limit)
            }
        }
    }

    // ---------- 关联修复：把仍被引用的账户、分类、攒钱目标从任一侧带回合并结果 ----------

    private fun repairReferences(
        merged: Snapshot, local: Snapshot, remote: Snapshot, kept: MutableList<String>,
    ): Snapshot {
        // Works in up to three passes because an addition can create a new need. Example: an entry
        // references goal G, which the merge dropped. Pass 1 restores G. Pass 2 finds G's account
        // missing and restores it. Pass 3 finds nothing and returns. Anything still missing after
        // three passes is left for the integrity check.
        var current = merged
        repeat(3) {
            val accounts = current.accounts.map { it.id }.toHashSet()
            val categories = current.categories.map { it.id }.toHashSet()
            val goals = current.savings_goals.map { it.id }.toHashSet()
            // Lookups come from the full input snapshots, so a record either side still has can be
            // restored even if the merge deleted it.
            val lAcc = local.accounts.associateBy { it.id }; val rAcc = remote.accounts.associateBy { it.id }
            val lCat = local.categories.associateBy { it.id }; val rCat = remote.categories.associateBy { it.id }
            val lGoal = local.savings_goals.associateBy { it.id }; val rGoal = remote.savings_goals.associateBy { it.id }
            val missingAccounts = LinkedHashMap<String, Account>()
            val missingCategories = LinkedHashMap<String, Category>()
            val missingGoals = LinkedHashMap<String, SavingsGoal>()
            fun needAccount(id: String?) {
                if (id == null || id in accounts || id in missingAccounts) return
                // The remote version is preferred. An id neither side knows stays dangling, and
                // `integrityIssues` reports it.
                val found = rAcc[id] ?: lAcc[id] ?: return
                missingAccounts[id] = found
                kept += "保留账户「${found.name}」：合并后的账单或攒钱目标仍在引用它"
            }
            fun needCategory(id: String?) {
                if (id == null || id in categories || id in missingCategories) return
                val found = rCat[id] ?: lCat[id] ?: return
                missingCategories[id] = found
                // The category path is resolved over both sides' lists, so parents known to either
                // side appear in the message.
                kept += "保留分类「${categoryPath(remote.categories + local.categories, id)}」：合并后的账单仍在引用它"
            }
            fun needGoal(id: String?) {
                if (id == null || id in goals || id in missingGoals) return
                val found = rGoal[id] ?: lGoal[id] ?: return
                missingGoals[id] = found
                kept += "保留攒钱目标「${found.name}」：合并后的分配记录仍在引用它"
            }
            for (t in current.transactions) {
                // Transactions can reference up to three accounts (plain, from, to) plus one
                // category; all are checked.
                needAccount(t.account_id); needAccount(t.from_account_id); needAccount(t.to_account_id); needCategory(t.category_id)
            }
            for (g in current.savings_goals) needAccount(g.account_id)
            for (e in current.savings_entries) needGoal(e.goal_id)
            // Stops as soon as a pass finds nothing missing, which is the usual case.
            if (missingAccounts.isEmpty() && missingCategories.isEmpty() && missingGoals.isEmpty()) return current
            current = current.copy(
                accounts = current.accounts + missingAccounts.values,
                categories = current.categories + missingCategories.values,
                savings_goals = current.savings_goals + missingGoals.values,
            )
        }
        // Reached only when the third pass still added records; their own references are not
        // rechecked.
        return current
    }

    // ---------- 比较与渲染 ----------

    /** 去掉 updated_at 与 created_at 后的规范 JSON 是否相等。 */
    internal fun <T> sameEntity(a: T?, b: T?, json: (T) -> JSONObject): Boolean =
        if (a == null || b == null) a == null && b == null
        else comparable(json(a)) == comparable(json(b))

    /**
     * Sorted keys without the two timestamps, with each value serialized by `stableStringify`, so
     * nested arrays and objects compare by content.
     */
    private fun comparable(obj: JSONObject): Map<String, String> = buildMap {
        for (key in obj.keys().asSequence().toList().sorted()) {
            if (key == "updated_at" || key == "created_at") continue
            put(key, stableStringify(obj.opt(key)))
        }
    }

    /**
     * Matches records by the `"id"` in their JSON, so list order does not matter. The size check
     * comes first, as a cheap early exit.
     */
    private fun <T> sameList(a: List<T>, b: List<T>, json: (T) -> JSONObject): Boolean {
        if (a.size != b.size) return false
        val la = a.associateBy { json(it).optString("id") }
        val lb = b.associateBy { json(it).optString("id") }
        // Differing id sets mean an added or removed record, so the lists differ.
        if (la.keys != lb.keys) return false
        return la.all { (key, value) -> sameEntity(value, lb[key], json) }
    }

    /** 按字段名字母序列出两侧不同的字段。 */
    private fun <T> conflictFields(
        entity: String, l: T?, r: T?, json: (T) -> JSONObject, ref: Renderer,
    ): List<MergeFieldChange> {
        // Delete versus edit shows as one pseudo-field `"_state"` rather than a field-by-field
        // diff. Example: local null → local `"已删除"` and remote `"仍保留"`.
        if (l == null || r == null) {
            val (lv, rv) = if (l == null) "已删除" to "仍保留" else "仍保留" to "已删除"
            return listOf(MergeFieldChange("_state", "记录", lv, rv))
        }
        val lj = json(l); val rj = json(r)
        val a = comparable(lj); val b = comparable(rj)
        // The union of keys from both sides is taken, so a key present on one side only counts as
        // a difference.
        return (a.keys + b.keys).distinct().sorted().mapNotNull { key ->
            if (a[key] == b[key]) return@mapNotNull null
            // JSON null and absent keys both pass null, so `fieldText` shows its placeholder, such
            // as `"未设置"`.
            MergeFieldChange(
                key, mergeFieldLabel(key),
                ref.fieldText(entity, key, if (lj.has(key) && !lj.isNull(key)) lj.opt(key) else null, lj, true),
                ref.fieldText(entity, key, if (rj.has(key) && !rj.isNull(key)) rj.opt(key) else null, rj, false),
            )
        }
    }

    /**
     * Used by `Renderer` to read a referenced id from the record JSON, treating JSON null like
     * absence.
     */
    private fun rawValue(json: JSONObject, key: String): Any? =
        if (json.has(key) && !json.isNull(key)) json.opt(key) else null

    /** 设置的规范 JSON 表示，用于比较与冲突展示。 */
    private fun normalizedSettings(s: AppSettings): JSONObject = JSONObject().apply {
        // Only these keys take part in settings comparison and merging. `demo_seeded_at` is
        // written as `JSONObject.NULL` when unset, so the key is always present.
        put("theme", s.theme)
        put("color_theme", s.color_theme)
        put("default_currency", s.default_currency)
        put("locale", s.locale)
        put("month_start_day", s.financial_period_settings.month_start_day)
        put("monthly_budget_minor", s.monthly_budget_minor)
        // Budgets form a single nested value, so any differing budget change on both sides
        // conflicts on the whole map.
        put("category_budgets", JSONObject().apply { s.category_budgets.forEach { (k, v) -> put(k, v) } })
        put("demo_seeded_at", s.demo_seeded_at ?: JSONObject.NULL)
    }

    /** 字段名的中文展示名；未列出的字段原样返回。 */
    private fun mergeFieldLabel(key: String): String = when (key) {
        "tag_ids" -> "标签"
        "auto_source" -> "来源应用"
        "locale" -> "界面语言"
        "status" -> "状态"
        "month_start_day" -> "账单起始日"
        "account_id" -> "账户"
        "category_budgets" -> "分类预算"
        "merchant", "name" -> "名称"
        "repayment_day" -> "还款日"
        "is_system" -> "系统分类"
        "sort_order" -> "排序"
        "target_minor" -> "目标金额"
        "demo_seeded_at" -> "账本类型"
        "transfer_group_id" -> "转账组"
        "credit_limit_minor" -> "信用额度"
        "icon" -> "图标"
        "note" -> "备注"
        "type" -> "类型"
        "request_id" -> "请求编号"
        "billing_day" -> "账单日"
        "color" -> "颜色"
        "theme" -> "外观模式"
        "goal_id" -> "攒钱目标"
        "default_currency", "currency" -> "币种"
        "from_account_id" -> "转出账户"
        "occurred_at" -> "日期"
        "include_in_assets" -> "计入总资产"
        "favorite" -> "收藏"
        "archived_at" -> "归档状态"
        "amount_minor" -> "金额"
        "color_theme" -> "配色"
        "monthly_budget_minor" -> "每月预算"
        "import_meta" -> "导入批次"
        "include_in_net_worth" -> "计入净资产"
        "category_id" -> "分类"
        "opening_balance_minor" -> "期初余额"
        "deleted_at" -> "删除状态"
        "affects_balance" -> "参与余额"
        "to_account_id" -> "转入账户"
        "parent_id" -> "上级分类"
        "installment" -> "分期计划"
        else -> key
    }

    // ---------- 冲突项的标题与副标题 ----------

    internal fun accountTitle(a: Account, snapshot: Snapshot): String = a.name

    /**
     * Shows the account type label and the formatted opening balance in the account's own
     * currency.
     */
    internal fun accountSubtitle(a: Account, snapshot: Snapshot): String =
        accountTypeLabel(a.type) + " · " + Money.format(a.opening_balance_minor, a.currency)

    /**
     * Delegates to `transactionTitle` with the categories of the side the record came from.
     */
    internal fun transactionTitleOf(t: Transaction, snapshot: Snapshot): String =
        transactionTitle(t, snapshot.categories)

    /**
     * The currency comes from the transaction's account in the same snapshot. It falls back to the
     * default currency when there is no `account_id` or the account is unknown.
     */
    internal fun transactionSubtitleOf(t: Transaction, snapshot: Snapshot): String {
        val currency = t.account_id?.let { id -> snapshot.accounts.firstOrNull { it.id == id }?.currency }
            ?: snapshot.settings.default_currency
        return formatDate(t.occurred_at) + " · " + Money.format(t.amount_minor, currency)
    }

    /**
     * The title is the category's plain name; no parent path is shown here.
     */
    internal fun categoryTitle(c: Category, snapshot: Snapshot): String = c.name

    /**
     * Any type other than `"income"` is labelled as an expense category.
     */
    internal fun categorySubtitle(c: Category, snapshot: Snapshot): String =
        if (c.type == "income") "收入分类" else "支出分类"

    /**
     * The title is the tag name.
     */
    internal fun tagTitle(t: Tag, snapshot: Snapshot): String = t.name

    /**
     * The subtitle is the tag's color value as stored.
     */
    internal fun tagSubtitle(t: Tag, snapshot: Snapshot): String = t.color

    /**
     * The title is the goal name.
     */
    internal fun goalTitle(g: SavingsGoal, snapshot: Snapshot): String = g.name

    /**
     * Formats the target amount in the goal's own currency.
     */
    internal fun goalSubtitle(g: SavingsGoal, snapshot: Snapshot): String =
        Money.format(g.target_minor, g.currency)

    /**
     * Uses the name of the goal the entry belongs to, looked up in the same snapshot, or a generic
     * label when that goal is not found.
     */
    internal fun entryTitle(e: SavingsEntry, snapshot: Snapshot): String =
        snapshot.savings_goals.firstOrNull { it.id == e.goal_id }?.name ?: "攒钱记录"

    /**
     * The currency follows the entry's goal, falling back to the snapshot's default currency.
     */
    internal fun entrySubtitle(e: SavingsEntry, snapshot: Snapshot): String {
        val currency = snapshot.savings_goals.firstOrNull { it.id == e.goal_id }?.currency
            ?: snapshot.settings.default_currency
        return formatDate(e.occurred_at) + " · " + Money.format(e.amount_minor, currency)
    }

    /** 一侧快照的按 id 查找表，用于把引用渲染成名称。 */
    internal class Lookup(val snapshot: Snapshot) {
        /**
         * Maps are built once at construction; later changes to the snapshot lists are not
         * reflected.
         */
        val accounts: Map<String, Account> = snapshot.accounts.associateBy { it.id }
        val categories: List<Category> = snapshot.categories
        val tags: Map<String, Tag> = snapshot.tags.associateBy { it.id }
        val goals: Map<String, SavingsGoal> = snapshot.savings_goals.associateBy { it.id }

        fun accountName(id: String?): String? = id?.let { accounts[it]?.name }
        fun accountCurrency(id: String?): String? = id?.let { accounts[it]?.currency }
        /**
         * Categories stay a list because `categoryPath` needs every category to build the path.
         */
        fun categoryName(id: String?): String? = id?.let { categoryPath(categories, it) }
        fun tagName(id: String): String? = tags[id]?.name
        fun goalName(id: String?): String? = id?.let { goals[it]?.name }
        fun goalCurrency(id: String?): String? = id?.let { goals[it]?.currency }
    }

    /** 把冲突字段的值渲染成可读文本；引用先在本侧查找，找不到再查另一侧。 */
    private class Renderer(private val local: Snapshot, private val remote: Snapshot) {
        /**
         * One lookup per side, shared by every field rendered during one analysis.
         */
        private val localLookup = Lookup(local)
        private val remoteLookup = Lookup(remote)

        /**
         * `value` is null for JSON null or an absent key. `json` is the full record of the same
         * side and is consulted for currencies. The `entity` string picks the currency source and
         * the meaning of `type`.
         */
        fun fieldText(entity: String, key: String, value: Any?, json: JSONObject, isLocal: Boolean): String {
            val own = if (isLocal) localLookup else remoteLookup
            val other = if (isLocal) remoteLookup else localLookup

            // A non-string value shows as no linked account. An id unknown on both sides is shown
            // raw.
            fun accountName(v: Any?): String {
                val id = v as? String ?: return "未关联账户"
                return own.accountName(id) ?: other.accountName(id) ?: id
            }

            // 金额字段所用币种：取记录自身或其关联账户、目标的币种，默认 CNY
            fun currencyOf(): String = when (entity) {
                "account", "goal" -> json.optString("currency", "CNY")
                "settings" -> json.optString("default_currency", "CNY")
                "savings_entry" -> (Merge.rawValue(json, "goal_id") as? String)
                    ?.let { own.goalCurrency(it) ?: other.goalCurrency(it) } ?: "CNY"
                "transaction" -> listOf("account_id", "from_account_id", "to_account_id")
                    .firstNotNullOfOrNull { Merge.rawValue(json, it) as? String }
                    ?.let { own.accountCurrency(it) ?: other.accountCurrency(it) } ?: "CNY"
                else -> "CNY"
            }

            // Nulls are handled before the key switch, so no branch below receives null.
            if (value == null) return when (key) {
                "deleted_at" -> "未删除"
                "demo_seeded_at" -> "用户账本"
                else -> "未设置"
            }
            // Empty strings get their own marker so they are not shown as blank text.
            if (value is String && value.isEmpty()) return "（空）"

            return when (key) {
                "tag_ids" -> {
                    // Empty or non-string array items are skipped. A missing array or no remaining
                    // ids shows as no tags.
                    val array = value as? JSONArray
                    val ids = array?.let { arr ->
                        (0 until arr.length()).mapNotNull { i -> arr.optString(i, "").takeIf { it.isNotEmpty() } }
                    } ?: emptyList()
                    if (ids.isEmpty()) "无标签"
                    else ids.joinToString("、") { id -> own.tagName(id) ?: other.tagName(id) ?: id }
                }
                "locale" -> when (value) {
                    "zh-CN" -> "简体中文"
                    "zh-TW" -> "繁體中文"
                    "en" -> "English"
                    "ja" -> "日本語"
                    "ko" -> "한국어"
                    else -> value.toString()
                }
                "status" -> if (value == "pending") "待确认" else "已确认"
                "month_start_day" -> (value as? Number)?.let { "每月 ${it.toInt()} 日起" } ?: value.toString()
                "account_id", "from_account_id", "to_account_id" -> accountName(value)
                "category_budgets" -> {
                    // Shows only how many categories have a limit, not the amounts.
                    val length = (value as? JSONObject)?.length() ?: 0
                    if (length > 0) "$length 个分类已设额度" else "未设分类预算"
                }
                "repayment_day", "billing_day" -> (value as? Number)?.let {
                    // Both days render as a day of the month; the repayment day gets a repayment
                    // suffix.
                    if (key == "billing_day") "每月 ${it.toInt()} 日" else "每月 ${it.toInt()} 日还款"
                } ?: value.toString()
                "is_system" -> if (value == true) "是" else "否"
                "sort_order", "icon", "color" -> value.toString()
                "target_minor", "credit_limit_minor", "amount_minor", "monthly_budget_minor", "opening_balance_minor" -> {
                    // A non-number amount is shown raw. Example: transaction `amount_minor` 1250
                    // whose `account_id` resolves to a USD account → `Money.format(1250, "USD")`.
                    // A credit limit of 0 is shown as unset.
                    val number = value as? Number ?: return value.toString()
                    val minor = number.toLong()
                    if (key == "credit_limit_minor" && minor == 0L) "未设置" else Money.format(minor, currencyOf())
                }
                "demo_seeded_at" -> if (value == JSONObject.NULL) "用户账本" else "示例账本"
                "transfer_group_id", "request_id" -> value.toString().take(12)
                "type" -> when (entity) {
                    "account" -> accountTypeLabel(value.toString())
                    "category" -> if (value == "income") "收入分类" else "支出分类"
                    else -> TYPE_LABELS[value.toString()] ?: value.toString()
                }
                "theme" -> when (value) {
                    "light" -> "浅色"
                    "dark" -> "深色"
                    "system" -> "跟随系统"
                    else -> value.toString()
                }
                "goal_id" -> (value as? String)?.let { own.goalName(it) ?: other.goalName(it) ?: it } ?: "未关联目标"
                "default_currency", "currency" -> when (value) {
                    "CNY" -> "人民币 CNY"
                    "USD" -> "美元 USD"
                    "EUR" -> "欧元 EUR"
                    "HKD" -> "港币 HKD"
                    "JPY" -> "日元 JPY"
                    "KRW" -> "韩元 KRW"
                    else -> value.toString()
                }
                "occurred_at", "archived_at", "deleted_at" -> (value as? Number)?.toLong()?.let { at ->
                    when (key) {
                        "archived_at" -> "已归档（${formatDate(at)}）"
                        "deleted_at" -> "已删除（${formatDate(at)}）"
                        else -> formatDate(at)
                    }
                } ?: value.toString()
                "include_in_assets", "include_in_net_worth", "affects_balance" -> if (value == true) "计入" else "不计入"
                "favorite" -> if (value == true) "已收藏" else "未收藏"
                "color_theme" -> when (value) {
                    "warm" -> "暖白"
                    "google" -> "谷歌蓝"
                    "material_you" -> "Material You"
                    "ios27" -> "iOS 27"
                    else -> value.toString()
                }
                "import_meta" -> {
                    // The batch name is used when present; otherwise a generic batch label is
                    // shown.
                    val name = (value as? JSONObject)?.optString("batch_name", "") ?: ""
                    if (name.isNotEmpty()) name else "导入批次"
                }
                "category_id", "parent_id" ->
                    (value as? String)?.let { own.categoryName(it) ?: other.categoryName(it) ?: it } ?: "未分类"
                "installment" -> {
                    // Only the number of periods is shown. A missing `periods` array counts as 0
                    // and shows as unset.
                    val periods = (value as? JSONObject)?.optJSONArray("periods")?.length() ?: 0
                    if (periods > 0) "分 $periods 期" else "未设置"
                }
                else -> when (value) {
                    is Boolean -> if (value) "是" else "否"
                    is JSONArray -> (0 until value.length()).joinToString("、") { value.optString(it) }
                    is JSONObject -> "已设置"
                    else -> {
                        // Long free-form values are cut to 80 characters plus an ellipsis so
                        // conflict rows stay short.
                        val text = value.toString()
                        if (text.length > 80) text.take(80) + "…" else text
                    }
                }
            }
        }
    }

}
