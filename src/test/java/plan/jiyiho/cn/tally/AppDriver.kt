/*
 * A test harness that launches MainActivity under Robolectric and operates it through Compose
 * semantics, plus a JUnit rule that starts a local server for a test. Construction order matters:
 * the dispatcher revival, the animation policy and the tour flag must be in place before setup
 * builds the activity, and the second init block then waits until Store leaves LOADING. Every
 * query goes through nodes(), which idles the looper and draws the window before walking the
 * semantics tree. tap, type and scroll then invoke the nodes' semantics actions directly.
 */
package plan.jiyiho.cn.tally

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import plan.jiyiho.cn.tally.data.Store
import java.io.File

/** Drives MainActivity as a user does: finds nodes by their text or description, taps, types, waits. */
internal class AppDriver(intent: android.content.Intent? = null, tour: Boolean = false) {
    /**
     * Runs before controller is built, because Kotlin runs property initialisers and init blocks
     * in declaration order.
     */
    init {
        reviveComposeDispatcher()
        stopEndlessAnimations()
        // Tests start past the first-start tour unless they ask for it.
        if (!tour) RuntimeEnvironment.getApplication().getSharedPreferences("tally_ui_state", 0).edit().putBoolean("tour.done", true).commit()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its content is
     * composed when this returns.
     */
    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()

    /**
     * Declared after controller, so it runs once the activity exists. A store stuck in LOADING
     * fails construction through waitFor's timeout.
     */
    init { waitFor { Store.status != plan.jiyiho.cn.tally.data.StoreStatus.LOADING } }

    /** Runs what the main looper holds, then draws once: Compose measures and lays out its views when they draw. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // A 1×1 bitmap is enough, because only the draw pass matters here and not the pixels.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Each call idles first, so queries see the tree after pending work. The result is a pre-order
     * walk over every Compose root, using unmerged nodes so that children keep their own labels.
     */
    fun nodes(): List<SemanticsNode> {
        idle()
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Stops at each ViewRootForTest without looking into its children, giving one entry per
     * Compose hierarchy under the decor view.
     */
    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects a node's text pieces, then its content descriptions, then any editable text.
     */
    fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Matches by substring, so has("12") is true for a node labelled "¥120".
     */
    fun has(label: String) = nodes().any { n -> n.labels().any { label in it } }

    fun see(label: String) = waitFor("\"$label\" on screen") { has(label) }

    fun tap(label: String, exact: Boolean = true) {
        see(label)
        // Picks the last match in the pre-order walk. With exact false, a substring is enough.
        var n: SemanticsNode? = nodes().last { x -> x.labels().any { if (exact) it == label else label in it } }
        // Climbs to the nearest ancestor with an OnClick action, because the matched text node
        // itself may not be clickable.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable holds \"$label\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Scrolls the page's lists to their end, as a finger would. */
    fun scrollDown() {
        // Each scrollable node gets a 5000-pixel downward scroll, so any list shorter than that
        // reaches its end in one call.
        nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 5000f) }
        idle()
    }

    /** Types into the index-th text field on screen. */
    fun type(text: String, index: Int = 0) {
        // The index counts text fields in walk order. An index past the count throws
        // IndexOutOfBoundsException.
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Opens the amount pad by tapping the amount field's ¥, then taps [keys] on the pad one by one. */
    fun pad(keys: String) { tap("¥"); keys.forEach { tap(it.toString()) } }

    fun waitFor(what: String = "condition", ok: () -> Boolean) {
        // The 30-second deadline is wall-clock time, while the looper's clock moves separately by
        // 16ms per round.
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            // Frames come from the Choreographer, so the looper's clock moves on by one frame each round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            if (ok()) return
            // The short real sleep gives work on other threads time to progress between rounds.
            Thread.sleep(20)
        }
        // The failure message carries the store status and error, plus up to 2000 characters of
        // the labels on screen.
        error("timed out waiting for $what; store ${Store.status} ${Store.error}; on screen: " + nodes().flatMap { it.labels() }.joinToString(" | ").take(2000))
    }

    /**
     * Draws the whole decor view at window size and writes it as a PNG under target/screenshots,
     * creating the folder if needed.
     */
    fun shot(name: String): File {
        idle()
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        /**
         * Compose keeps one main-thread dispatcher per process, made in the first test. Robolectric clears the main
         * looper between tests, so a frame or dispatch that dispatcher had posted is lost while its flags still say it
         * is pending, and later tests never recompose. This marks both as pending again and posts them anew.
         */
        private fun reviveComposeDispatcher() {
            // Takes the process-wide main dispatcher out of the coroutine context and reaches its
            // private fields by reflection.
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = ReflectionHelpers.getField<Any>(d, "dispatchCallback")
            // Clearing the Choreographer's scheduled flag lets the frame callback posted below
            // actually be scheduled.
            ReflectionHelpers.setField(d.choreographer, "mFrameScheduled", false)
            ReflectionHelpers.setField(d, "scheduledTrampolineDispatch", true)
            ReflectionHelpers.setField(d, "scheduledFrameDispatch", true)
            d.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
            // Both paths are posted again, matching the two flags set to true above.
            ReflectionHelpers.getField<Handler>(d, "handler").post(callback as Runnable)
        }

        /**
         * Endless animations (the tour's pulse, a busy button's spinner) would keep the looper from going idle. As in
         * Compose's own test rule, the window's recomposer carries a policy that cancels them; finite ones still run.
         */
        @OptIn(InternalComposeUiApi::class)
        private fun stopEndlessAnimations() = WindowRecomposerPolicy.setFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                // Any infinite operation is cancelled as soon as it starts, while finite
                // animations never go through this policy.
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("endless animations are off in tests")
            })
        }

        /** A fresh ledger on disk before the app starts; [seed] writes through Store. */
        fun fresh(seed: suspend () -> Unit = {}) = runBlocking {
            // The database is deleted before Store.init, so seed writes into an empty ledger.
            // runBlocking waits for seed to finish before the test continues.
            val ctx = RuntimeEnvironment.getApplication()
            ctx.deleteDatabase("tally.db")
            Store.init(ctx)
            seed()
        }
    }
}

/** The local servers for one test, with the app's server setting pointed at them. */
class LocalServers : org.junit.rules.ExternalResource() {
    lateinit var server: plan.jiyiho.cn.tally.stub.LocalServer

    override fun before() {
        server = plan.jiyiho.cn.tally.stub.LocalServer.start()
        // Set in before(), so it is in place before the test body starts the app.
        System.setProperty("tally.serverBase", server.url)
    }

    override fun after() {
        // Cleared before the server stops, so nothing reads an address for a stopped server.
        System.clearProperty("tally.serverBase")
        server.stop()
    }
}
