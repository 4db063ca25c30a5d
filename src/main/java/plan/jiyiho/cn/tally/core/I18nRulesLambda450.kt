/*
 * Builds the English model-download error, inserting the captured group as the HTTP status.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda450 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "Model download failed (HTTP ${m.groupValues[1]}); please try again later"
    }
}
