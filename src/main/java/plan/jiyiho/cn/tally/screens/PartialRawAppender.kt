package plan.jiyiho.cn.tally.screens

import android.os.Handler

import androidx.compose.runtime.MutableState

/*
 * Piece callback for generateRaw: appends each piece to partialRaw on the
 * main thread.
 */
internal class PartialRawAppender(
    private val mainHandler: Handler,
    private val partialRaw: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(piece: String) {
        // Posts on one Handler run in order, so pieces join as they arrived.
        mainHandler.post { partialRaw.value += piece }
    }
}
