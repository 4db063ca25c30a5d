/*
 * Returns a callback that shows a success-toned toast through nav.say.
 */
package plan.jiyiho.cn.tally

import plan.jiyiho.cn.tally.ui.ToastTone

private fun reconfirmToast(nav: Nav): () -> Unit = { nav.say("已重新确认，继续监听通知", ToastTone.SUCCESS) }
