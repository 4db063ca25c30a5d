package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Sync

/**
 * The message appears only after Sync.unbind returns; an exception skips it.
 */
suspend fun unbindSync(nav: Nav) {
    Sync.unbind()
    nav.say("已解绑，云端那份仍在")
}
