/*
 * Lists the string keys of the color theme presets as constants.
 */
package plan.jiyiho.cn.tally.core

/** 色彩主题预设。 */
object ColorTheme {
    const val GOOGLE = "google"
    const val IOS27 = "ios27"
    const val MATERIAL_YOU = "material_you"
    const val WARM = "warm"
}
