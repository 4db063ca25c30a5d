package plan.jiyiho.cn.tally

import androidx.compose.runtime.MutableState

/** Dismiss only when the update is not forced. */
internal fun dismissUnlessForced(forced: Boolean, nag: Int, dismissedAt: MutableState<Int>): () -> Unit =
    {
        if (!forced) dismissedAt.value = nag
    }
