package plan.jiyiho.cn.tally

import androidx.compose.runtime.MutableState

/** Record the nag value at which the prompt was dismissed. */
internal fun dismissNag(nag: Int, dismissedAt: MutableState<Int>): () -> Unit = { dismissedAt.value = nag }
