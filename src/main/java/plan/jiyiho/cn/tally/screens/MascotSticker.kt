/*
 * Lists the mascot stickers, each pairing a face with a short label and the reply that goes with
 * it.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ui.BlobFace

enum class MascotSticker(
    val face: BlobFace,
    val label: String,
    val reply: String,
) {
    /**
     * values() and ordinal follow this declaration order.
     */
    OK(BlobFace.HAPPY, "收到", "好，我记下了。"),
    WROTE(BlobFace.WINK, "记下了", "交给我，错不了。"),
    THINK(BlobFace.CONFUSED, "让我想想", "不急，我陪你一起想。"),
    NIGHT(BlobFace.SLEEPY, "晚安", "晚安，明天见。"),
    HUG(BlobFace.LOVE, "抱抱", "抱抱。今天辛苦了。"),
    SAD(BlobFace.TEARY, "委屈", "别难过，我在呢。"),
    EASY(BlobFace.SMUG, "小意思", "那就好，回头请你喝奶茶。"),
    REALLY(BlobFace.SURPRISED, "真的吗", "真的。我会一直记得。"),
}
