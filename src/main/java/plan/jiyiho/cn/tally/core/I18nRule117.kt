/*
 * Uses group 1 as the cloud revision and points to the quoted label "Download cloud".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule117 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "The cloud is already at revision " + m.groupValues[1] +
            " and this device has no changes; tap \u201cDownload cloud\u201d to fetch it"
}
