package plan.jiyiho.cn.tally.core

/**
 * 动态文案的模式规则，按顺序尝试，先命中者生效。
 * 各规则的匹配式与日/韩模板不在源码中，这里留空（空式不匹配任何非空文本）。
 */
internal val I18N_RULES: List<I18nRule> = listOf<(MatchResult) -> String>(
    I18nRule1, I18nRule10, I18nRule11, I18nRule12, I18nRule15, I18nRule16, I18nRule100, I18nRule101,
    I18nRule102, I18nRule103, I18nRule104, I18nRule105, I18nRule106, I18nRule107, I18nRule108, I18nRule109,
    I18nRule110, I18nRule111, I18nRule112, I18nRule113, I18nRule114, I18nRule115, I18nRule116, I18nRule117,
    I18nRule118, I18nRule119, I18nRule120, I18nRule121, I18nRule145, I18nRule146, I18nRule147, I18nRule148,
    I18nRule149, I18nRule150, I18nRule151, I18nRule152, I18nRule153, I18nRule154, I18nRule155, I18nRule156,
    I18nRule157, I18nRule158, I18nRule159, I18nRule160, I18nRule161, I18nRule162, I18nRule163, I18nRule164,
    I18nRule165, I18nRule166, I18nRule167, I18nRule168, I18nRules8, I18nRules9, I18nRules35,
    I18nRules36, I18nRules37, I18nRules77, I18nRules78, I18nRules79, I18nRules80, I18nRules81, I18nRules82,
    I18nRules83, I18nRules84, I18nRules85, I18nRules86, I18nRules87, I18nRules88, I18nRules89, I18nRules90,
    I18nRules91, I18nRules92, I18nRules93, I18nRules94, I18nRules95, I18nRules96, I18nRules97, I18nRules98,
    I18nRules99, I18nRules350, I18nRules351, I18nRules352, I18nRules353, I18nRules354, I18nRules355,
    I18nRules356, I18nRules357, I18nRules358, I18nRules359, I18nRules360, I18nRules361, I18nRules362,
    I18nRules363, I18nRules364, I18nRules365, I18nRules366, I18nRules367, I18nRules368, I18nRules369,
    I18nRules370, I18nRules371, I18nRulesLambda5, I18nRulesLambda13, I18nRulesLambda14, I18nRulesLambda45,
    I18nRulesLambda46, I18nRulesLambda47, I18nRulesLambda48, I18nRulesLambda49, I18nRulesLambda50,
    I18nRulesLambda51, I18nRulesLambda52, I18nRulesLambda122, I18nRulesLambda123, I18nRulesLambda124,
    I18nRulesLambda125, I18nRulesLambda126, I18nRulesLambda127, I18nRulesLambda128, I18nRulesLambda129,
    I18nRulesLambda130, I18nRulesLambda131, I18nRulesLambda132, I18nRulesLambda133, I18nRulesLambda134,
    I18nRulesLambda135, I18nRulesLambda136, I18nRulesLambda137, I18nRulesLambda138, I18nRulesLambda139,
    I18nRulesLambda140, I18nRulesLambda141, I18nRulesLambda142, I18nRulesLambda143, I18nRulesLambda144,
    I18nRulesLambda442, I18nRulesLambda443, I18nRulesLambda444, I18nRulesLambda445, I18nRulesLambda446,
    I18nRulesLambda447, I18nRulesLambda448, I18nRulesLambda449, I18nRulesLambda450, I18nRulesLambda451,
    I18nRulesLambda452, I18nRulesLambda453, I18nRulesLambda454, I18nRulesLambda455, I18nRulesLambda456,
    I18nRulesLambda457, I18nRulesLambda458,
).map { I18nRule(Regex(""), it, "", "") }

/** 英文兜底里嵌套的片段按英文翻译。 */
internal fun en(text: String): String = I18n.translate(text, I18n.Lang.EN)

/** "1" 用单数，其余用复数，例如 plural("3", "transaction", "transactions") = "3 transactions"。 */
internal fun plural(count: String, one: String, many: String): String = "$count ${if (count == "1") one else many}"
