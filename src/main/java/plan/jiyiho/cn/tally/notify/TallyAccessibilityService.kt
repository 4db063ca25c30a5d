package plan.jiyiho.cn.tally.notify

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** 读屏增强：把支付/银行类应用页面上的文字交给自动记账的同一套解析。 */
class TallyAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        AutoEntry.init(applicationContext)
        AutoEntry.markScreenGranted(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString() ?: return
        if (pkg == packageName || !AutoEntry.screenEnabled) return
        val root = runCatching { rootInActiveWindow }.getOrNull() ?: return
        val lines = ArrayList<String>()
        collect(root, lines)
        val text = lines.joinToString("\n")
        // 只有页面上出现账单字样才送去解析，普通页面不读。
        val pack = runCatching { NotificationParser.pack }.getOrDefault(RulePack.BUILT_IN)
        if (pack.strongWords.none(text::contains) || text.none(Char::isDigit)) return
        runCatching { AutoEntry.onScreenText(applicationContext, pkg, text) }
    }

    private fun collect(node: AccessibilityNodeInfo, out: MutableList<String>) {
        if (out.size >= MAX_LINES) return
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(out::add)
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { collect(it, out) }
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        AutoEntry.markScreenGranted(false)
        return super.onUnbind(intent)
    }

    private companion object {
        const val MAX_LINES = 80
    }
}
