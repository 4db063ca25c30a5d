/*
 * A click handler that passes its stored sticker to onPick when invoked.
 */
package plan.jiyiho.cn.tally.screens

internal class StickerPickClick(
    private val onPick: (MascotSticker) -> Unit,
    private val sticker: MascotSticker,
) : () -> Unit {
    override operator fun invoke() {
        onPick(sticker)
    }
}
