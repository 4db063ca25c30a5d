/*
 * A click handler with no arguments that forwards each invocation to onImage.
 */
package plan.jiyiho.cn.tally.screens

internal class ImageToolClick(private val onImage: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onImage()
    }
}
