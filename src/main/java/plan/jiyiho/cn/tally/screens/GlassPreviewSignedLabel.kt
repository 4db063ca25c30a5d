/*
 * Formats a value in the default locale with a forced sign and two decimals: 0.5 gives "+0.50".
 */
package plan.jiyiho.cn.tally.screens

internal object GlassPreviewSignedLabel : (Float) -> String {
    override fun invoke(value: Float): String =
        "%+.2f".format(value)
}
