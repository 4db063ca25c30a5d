/*
 * Wraps a callback as a function that runs it, then returns true.
 */
package plan.jiyiho.cn.tally.ui

// 按压回调:先调 onPress,再返回 true。
internal class OpenOnPress(private val onPress: () -> Unit) : () -> Boolean {
    override fun invoke(): Boolean { onPress(); return true }
}
