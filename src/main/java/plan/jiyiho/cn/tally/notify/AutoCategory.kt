/*
 * Infers a ledger category offline from notification-derived text, returning null when nothing can
 * be confirmed. infer builds one search string from the app label, the merchant and a hint looked
 * up by package name. It first matches the names of the caller's unarchived categories of the same
 * type, then falls back to RULES keywords mapped onto a category id or its parent. resolveText and
 * platformHint work on free text instead; they take the longest hit among rule keywords and
 * PLATFORM_HINTS aliases. Every table is a read-only shared val, and the longest match wins
 * throughout.
 */
package plan.jiyiho.cn.tally.notify

import plan.jiyiho.cn.tally.core.Category

/**
 * 离线自动归类：先按「App 名/商户名/包名提示」匹配已有分类名；
 * 再按关键词规则归类。
 */
object AutoCategory {
    // 不参与名称匹配的占位/兜底分类名。
    private val GENERIC_NAMES = setOf(
        "其他", "其他支出", "其他收入", "收入", "支出", "分类", "未分类",
    )

    // 包名 → 归类提示词（与 App 名、商户名一起参与匹配）
    private val PACKAGE_HINTS = mapOf(
        "com.sankuai.meituan" to "美团",
        "com.sankuai.meituan.takeoutnew" to "美团外卖",
        "com.sankuai.meituan.dianping" to "大众点评",
        "me.ele" to "饿了么",
        "com.sdu.didi.psnger" to "滴滴出行",
        "com.MobileTicket" to "铁路12306",
        "com.taobao.taobao" to "淘宝",
        "com.jingdong.app.mall" to "京东",
        "com.xunmeng.pinduoduo" to "拼多多",
        "com.achievo.vipshop" to "唯品会",
        "com.taobao.idlefish" to "闲鱼",
        "com.xingin.xhs" to "小红书",
    )

    /**
     * Order matters because a later rule replaces a hit only with a strictly longer keyword. For
     * example, the text "美团买菜" hits "美团" (cat_food, 2 chars) and "美团买菜" (cat_shopping, 4 chars),
     * so it resolves to shopping.
     */
    private val RULES: List<Rule> = listOf(
        Rule("expense", "cat_transport", listOf("中国石化", "中国石油", "加油", "充电桩", "特来电", "停车", "高速通行", "美团单车", "哈啰单车", "青桔单车", "滴滴青桔", "共享单车", "单车", "骑行")),
        Rule("expense", "cat_taxi", listOf("滴滴出行", "滴滴打车", "滴滴", "花小猪", "T3出行", "曹操出行", "首汽约车", "高德打车", "出租车", "网约车")),
        Rule("expense", "cat_transit", listOf("铁路12306", "12306", "中国铁路", "地铁", "公交", "乘车码", "交通卡", "天府通", "岭南通", "一卡通")),
        Rule("expense", "cat_food", listOf("美团外卖", "饿了么", "大众点评", "外卖", "肯德基", "麦当劳", "汉堡王", "必胜客", "华莱士", "塔斯汀", "星巴克", "瑞幸咖啡", "瑞幸", "库迪咖啡", "库迪", "喜茶", "奈雪的茶", "蜜雪冰城", "茶百道", "古茗", "海底捞", "西贝", "老乡鸡", "美团")),
        Rule("expense", "cat_shopping", listOf("美团买菜", "盒马", "山姆", "沃尔玛", "永辉超市", "淘宝", "天猫", "京东", "拼多多", "唯品会", "闲鱼", "小红书", "抖音商城", "苏宁易购", "超市", "屈臣氏", "万宁", "名创优品", "无印良品", "MUJI", "优衣库", "迪卡侬", "宜家")),
        Rule("expense", "cat_housing", listOf("房租", "租金", "物业费", "物业", "链家", "贝壳找房", "自如", "蛋壳公寓")),
        Rule("expense", "cat_utilities", listOf("国家电网", "网上国网", "中国移动", "中国联通", "中国电信", "电费", "水费", "燃气费", "燃气", "话费", "宽带", "生活缴费")),
        Rule("expense", "cat_entertainment", listOf("猫眼", "淘票票", "大麦", "电影", "影城", "影院", "演出", "Steam", "爱奇艺", "腾讯视频", "优酷", "哔哩哔哩", "网易云音乐", "QQ音乐", "KTV", "游戏", "携程", "去哪儿", "飞猪", "酒店", "民宿", "机票", "景区")),
        Rule("expense", "cat_health", listOf("医院", "挂号", "药房", "药店", "微医", "丁香医生", "体检", "诊所", "口腔")),
        Rule("expense", "cat_education", listOf("学费", "课程", "网课", "书店", "当当", "得到", "培训", "考试")),
        Rule("income", "cat_salary", listOf("代发工资", "工资", "薪资", "月薪")),
        Rule("income", "cat_bonus", listOf("年终奖", "奖金", "绩效", "提成")),
        Rule("income", "cat_investment", listOf("理财收益", "理财", "基金", "利息", "余额宝", "分红", "股票", "黄金")),
        Rule("income", "cat_parttime", listOf("兼职", "稿费", "劳务", "佣金", "外包", "副业")),
    )

    // 分类 id → 常用分类名/别名。用于文字命中，也用于按名称映射到已有分类。
    @Suppress("LongLine")
    private val PLATFORM_HINTS: List<Pair<String, List<String>>> = listOf(
        "cat_food" to listOf("餐饮美食", "餐饮", "美食", "外卖", "早餐", "午餐", "晚餐", "午饭", "晚饭", "吃饭", "夜宵", "咖啡", "奶茶", "零食", "食品"),
        "cat_food_gather" to listOf("聚餐", "请客", "聚会", "宴请"),
        "cat_taxi" to listOf("打车", "出租车", "网约车", "滴滴"),
        "cat_transit" to listOf("公共交通", "公交", "地铁", "火车", "高铁", "骑行", "共享单车"),
        "cat_transport" to listOf("交通出行", "交通", "出行", "加油", "停车", "高速", "养车"),
        "cat_shopping" to listOf("日用百货", "日用", "百货", "购物", "超市", "服饰", "数码", "家电", "电商", "网购",
            "家居家装", "美妆", "湿巾", "纸巾", "抽纸", "卷纸", "卫生纸", "洗衣液", "洗衣粉", "洗发水", "沐浴露", "牙膏", "牙刷", "尿不湿", "卫生巾", "垃圾袋"),
        "cat_housing" to listOf("住房物业", "居住", "房租", "租金", "物业", "房贷", "住房"),
        "cat_utilities" to listOf("水电燃气", "水电", "缴费", "话费", "通讯", "燃气", "宽带", "物业费"),
        "cat_entertainment" to listOf("文化休闲", "娱乐", "休闲", "旅行", "旅游", "酒店", "电影", "游戏", "演出", "运动", "健身"),
        "cat_health" to listOf("医疗健康", "医疗", "健康", "药品", "药店", "医院", "体检", "保险"),
        "cat_education" to listOf("教育培训", "教育", "学习", "培训", "课程", "书籍", "图书", "学费"),
        "cat_other_expense" to listOf("其他支出", "其它支出", "其他消费", "其他"),
        "cat_salary" to listOf("工资", "薪资", "薪酬", "劳务报酬", "收入"),
        "cat_bonus" to listOf("奖金", "红包", "礼金", "津贴", "补贴"),
        "cat_investment" to listOf("理财", "投资", "收益", "利息", "基金", "股票", "分红"),
        "cat_parttime" to listOf("兼职", "副业", "稿费", "外快", "佣金"),
        "cat_other_income" to listOf("其他收入", "其它收入", "其他"),
    )

    /** 按解析草稿的包名、App 名、商户名与收支类型推断分类。 */
    fun infer(draft: AutoDraft, categories: List<Category>): Category? =
        infer(draft.packageName, draft.appLabel, draft.merchant, draft.type, categories)

    /**
     * 返回本地可确认命中的分类；无法判断时返回 null。
     * 先在 App 名、商户名与包名提示拼成的文本里匹配分类名，再走关键词规则。
     */
    fun infer(packageName: String, appLabel: String, merchant: String, type: String, categories: List<Category>): Category? {
        // Any type string other than these two, including an empty one, yields null before any
        // matching.
        if (type != "expense" && type != "income") return null
        // Sorting by sort_order then id makes ties in matchByName deterministic: equal scores keep
        // the earliest category, because replacement needs a strictly higher score.
        val pool = categories.filter { it.archived_at == null && it.type == type }
            .sortedWith(compareBy({ it.sort_order }, { it.id }))
        if (pool.isEmpty()) return null

        // An unknown package contributes an empty hint, which the filter below drops.
        val pkgHint = PACKAGE_HINTS[packageName].orEmpty()
        // Example: label "美团", blank merchant, package com.sankuai.meituan.takeoutnew gives "美团
        // 美团外卖".
        val hay = listOf(appLabel, merchant, pkgHint)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        // The search string is blank only when all three pieces were empty after trimming.
        if (hay.isBlank()) return null

        // Name matching wins whenever it finds anything, even if a rule keyword would match a
        // longer word.
        return matchByName(pool, hay) ?: matchByRule(type, hay, pool, categories)
    }

    /** 命中现有分类名：长名词优先，避免「交通」吞掉「交通出行」。 */
    private fun matchByName(pool: List<Category>, hay: String): Category? {
        var best: Pair<Category, Int>? = null
        for (category in pool) {
            val name = category.name.trim()
            // Single-character and placeholder names are skipped, since they would match far too
            // much text.
            if (name.length < 2 || name in GENERIC_NAMES) continue
            if (hay.contains(name, ignoreCase = true)) {
                // Length counts ten per character and outweighs the +3 subcategory bonus. So
                // "交通出行" (40) beats a child "交通" (23), while a child beats a top-level name of
                // equal length.
                val score = name.length * 10 + if (category.parent_id != null) 3 else 0
                val current = best
                if (current == null || score > current.second) {
                    best = category to score
                }
            }
        }
        return best?.first
    }

    private fun matchByRule(
        type: String,
        hay: String,
        pool: List<Category>,
        all: List<Category>,
    ): Category? {
        val poolById = pool.associateBy { it.id }
        // Built from the full list so a rule id that points at an archived or other-type
        // subcategory can still reach its parent in the pool.
        val allById = all.associateBy { it.id }
        val hint = keywordHint(type, hay) ?: return null

        poolById[hint]?.let { return it }
        // Only one parent level is tried; a grandparent is never reached.
        allById[hint]?.parent_id?.let { parentId -> poolById[parentId]?.let { return it } }

        return null
    }

    /** 文字规则命中的分类 ID，取最长关键词。 */
    fun keywordHint(type: String, text: String): String? {
        var bestId: String? = null
        // Holds the matched keyword itself and is compared by length; the empty start lets the
        // first hit always win.
        var bestLen = ""
        for (rule in RULES) {
            if (rule.type != type) continue
            for (keyword in rule.keywords) {
                // With strict >, a keyword of equal length never displaces an earlier hit, so the
                // earlier rule wins ties.
                if (keyword.length > bestLen.length && text.contains(keyword, ignoreCase = true)) {
                    bestId = rule.categoryId
                    bestLen = keyword
                }
            }
        }
        return bestId
    }

    /**
     * 文字命中（规则词与平台词中取最长）映射到当前类型的可用分类；
     * 返回分类与命中的词，无法映射时返回 null。
     */
    fun resolveText(type: String, text: String, categories: List<Category>): TextHint? {
        if (text.isBlank()) return null
        // Unlike infer, candidates keep the caller's order, which decides ties in mapHint's
        // fallback.
        val candidates = categories.filter { it.archived_at == null && it.type == type }
        if (candidates.isEmpty()) return null

        val (id, keyword) = bestTextHit(type, text) ?: return null
        // The full list goes in for parent lookup, but only a candidate can come back, paired with
        // the word that matched.
        return mapHint(id, type, categories, candidates)?.let { TextHint(it, keyword) }
    }

    /** 规则词与同类型平台词（长度 ≥2）中最长的命中：(分类 id, 命中词)。 */
    private fun bestTextHit(type: String, text: String): Pair<String, String>? {
        var bestId: String? = null
        var bestKeyword = ""
        for (rule in RULES) {
            if (rule.type != type) continue
            for (keyword in rule.keywords) {
                if (keyword.length > bestKeyword.length && text.contains(keyword, ignoreCase = true)) {
                    bestId = rule.categoryId
                    bestKeyword = keyword
                }
            }
        }
        // Platform aliases run after rules and replace a hit only when strictly longer. For
        // "交通出行", the alias "交通出行" (4 chars) yields cat_transport.
        for ((id, words) in PLATFORM_HINTS) {
            if (categoryOf(id) != type) continue
            for (word in words) {
                // Single-character aliases are never considered here, unlike in platformHint.
                if (word.length >= 2 && word.length > bestKeyword.length && text.contains(word, ignoreCase = true)) {
                    bestId = id
                    bestKeyword = word
                }
            }
        }
        return bestId?.let { it to bestKeyword }
    }

    /**
     * 分类 id → 当前可用分类：先在 pool 中直查，再经 all 中同 id 分类的父分类查，
     * 最后按 PLATFORM_HINTS 别名与分类名的重叠长度兜底（例如「餐饮美食 1777120563」被命中「餐饮美食」）。
     * 仅返回 pool 内分类；无法映射时返回 null。
     */
    private fun mapHint(id: String, type: String, all: List<Category>, pool: List<Category>): Category? {
        pool.firstOrNull { it.id == id }?.let { return it }
        // Like matchByRule, this climbs only one parent level.
        all.firstOrNull { it.id == id }?.parent_id?.let { parent -> pool.firstOrNull { it.id == parent }?.let { return it } }
        // 按别名与分类名的互相包含关系取重叠最长的分类
        val synonyms = PLATFORM_HINTS.firstOrNull { it.first == id }?.second.orEmpty()
        var best: Category? = null
        var bestOverlap = 0
        for (category in pool) {
            val name = category.name.trim()
            if (name.length < 2) continue
            // Overlap is the longest alias that either sits inside the name or contains it. For
            // cat_food and a category named "餐饮", the alias "餐饮美食" contains the name, giving
            // overlap 4.
            val overlap = synonyms.filter { syn ->
                syn.length >= 2 && (name.contains(syn) || syn.contains(name))
            }.maxOfOrNull { it.length } ?: 0
            // Only a strictly larger overlap replaces the best, so the first pool category wins a
            // tie. An id absent from PLATFORM_HINTS has no aliases, keeps overlap 0, and returns
            // null.
            if (overlap > bestOverlap) { bestOverlap = overlap; best = category }
        }
        return best
    }

    /**
     * 直接拿 PLATFORM_HINTS 在文本里找同类型的命中词（不经 RULES、不映射到分类），返回分类 id。
     * 取最长命中以避免"餐饮"吞"餐饮美食"；同长度时取 PLATFORM_HINTS 中排在前的。
     */
    fun platformHint(type: String, text: String): String? {
        // A blank text returns null without scanning. No category list is involved, so the id may
        // not exist for the caller.
        if (text.isBlank()) return null
        var bestId: String? = null
        var bestHint = ""
        for ((id, hints) in PLATFORM_HINTS) {
            if (categoryOf(id) != type) continue
            for (hint in hints) {
                // No minimum length applies here, so any alias of any length can hit.
                if (hint.length > bestHint.length && text.contains(hint, ignoreCase = true)) {
                    bestId = id
                    bestHint = hint
                }
            }
        }
        return bestId
    }

    /**
     * PLATFORM_HINTS 的 id 不带 expense/income 类型标注，按 id 推断：
     *   - `_income` 后缀及 cat_salary/cat_bonus/cat_investment/cat_parttime → income
     *   - 其他一律视为 expense
     * 维护 PLATFORM_HINTS 时若新增 income 类 id，要同步到此处，否则会被错当成 expense 被过滤。
     */
    private fun categoryOf(id: String): String = when {
        // For example, "cat_other_income" is income by its suffix, while "cat_food_gather" falls
        // through to expense.
        id.endsWith("_income") -> "income"
        // Rule ids are typed in their own Rule and never pass through here; only PLATFORM_HINTS
        // lookups rely on this.
        id == "cat_salary" || id == "cat_bonus" || id == "cat_investment" || id == "cat_parttime" -> "income"
        else -> "expense"
    }

    /**
     * Keywords are tested in list order with case-insensitive contains, so an ASCII keyword such
     * as "Steam" also matches "steam".
     */
    private data class Rule(val type: String, val categoryId: String, val keywords: List<String>)

    /** [keyword] 是文字里命中的词。 */
    data class TextHint(val category: Category, val keyword: String)
}
