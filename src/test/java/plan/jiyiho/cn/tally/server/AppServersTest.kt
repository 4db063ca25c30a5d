/*
 * Each test drives an app call that reaches the network and then reads the state it leaves behind,
 * with a LocalServer on a loopback port as the remote side. start() makes empty manifest and rule
 * files in a per-test temporary folder, starts the server with them and points ServerBase.PROPERTY
 * at its url; stop() undoes both. The server streams those files afresh on every request, so a
 * test writes the file it needs before each call, and the update test rewrites the manifest
 * between its two checks. The plain Application in the config means the app's own Application
 * class is not created.
 */
package plan.jiyiho.cn.tally.server

import android.app.Application
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import plan.jiyiho.cn.tally.core.ServerBase
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.data.installedVersionCode
import plan.jiyiho.cn.tally.notify.AutoSample
import plan.jiyiho.cn.tally.notify.AutoSampleClient
import plan.jiyiho.cn.tally.notify.RemoteRules
import plan.jiyiho.cn.tally.stub.LocalServer

/** The update check, the rule pack and the sample upload against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppServersTest {
    /**
     * JUnit creates and deletes this folder around each test, so app.json and rules.json begin
     * empty every time.
     */
    @get:Rule val dir = TemporaryFolder()
    private lateinit var server: LocalServer
    private lateinit var manifest: File
    private lateinit var rules: File
    /**
     * A getter, so every use asks Robolectric for the application of the test now running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        manifest = dir.newFile("app.json")
        rules = dir.newFile("rules.json")
        server = LocalServer.start(manifest = manifest, rules = rules)
        // Set only after the server is up, since the url carries the port it picked; system
        // properties are JVM-wide, so each test sets it afresh.
        System.setProperty(ServerBase.PROPERTY, server.url)
    }

    @After fun stop() {
        // Cleared because system properties outlive the test: left set, later code in this JVM
        // would aim at a stopped port.
        System.clearProperty(ServerBase.PROPERTY)
        server.stop()
    }

    @Test
    fun updateCheckFindsNewerVersionAndForcesAboveMinCode() = runBlocking {
        // One above the installed code, e.g. installed 5 gives 6, so the manifest always offers a
        // newer build whatever build is under test.
        val next = installedVersionCode(ctx) + 1
        // No minCode here, so the first check is expected to report the update as available but
        // not forced.
        manifest.writeText("""{"code":$next,"version":"9.0","url":"https://tally-updates.example/Tally/tally.apk","notes":"修了几处"}""")
        Update.checkNow(ctx)
        assertEquals(Update.Phase.AVAILABLE, Update.state.phase)
        assertEquals(next, Update.state.code)
        assertFalse(Update.state.forced)

        // Now minCode equals the offered code: with installed 5 and minCode 6 the installed build
        // is below the minimum, which the test expects to make the update forced.
        manifest.writeText("""{"code":$next,"version":"9.0","minCode":$next}""")
        Update.checkNow(ctx)
        assertTrue(Update.state.forced)
    }

    @Test
    fun ruleRefreshIsRefusedBySignatureAndBuiltInRulesStay() = runBlocking {
        // Well formed and signed, but not with the key the app carries.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Version 7 with both switches off, so if this pack were applied the version and switch
        // asserts below would fail; only the signature makes it be refused.
        val payload = """{"version":7,"expenseWords":["付款"],"flags":{"autoEntry":false,"upload":false}}""".toByteArray()
        // Signs the exact payload bytes that are Base64-encoded below, so the signature matches
        // its payload and only the key is wrong.
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(payload); sign() }
        val b64 = Base64.getEncoder()
        // The server hands this envelope back unchanged; payload and sig travel as Base64 strings
        // inside the JSON.
        rules.writeText("""{"ok":true,"v":1,"version":7,"payload":"${b64.encodeToString(payload)}","sig":"${b64.encodeToString(sig)}"}""")

        RemoteRules.refresh(ctx)

        assertEquals(RemoteRules.Phase.FAILED, RemoteRules.state.phase)
        assertEquals("规则签名校验失败", RemoteRules.state.error)
        // 0, not the payload's 7: the refused pack left no rule version behind.
        assertEquals(0, RemoteRules.version)
        // NotificationParser can't load (its patterns are blanked), so the built-in rules show in the version and switches.
        assertTrue(RemoteRules.autoEntryEnabled)
        // Both switches stay on although the refused payload sets them off.
        assertTrue(RemoteRules.uploadEnabled)
    }

    @Test
    fun sampleUploadIsAccepted() = runBlocking {
        // Every text field and count is filled, as LocalServer's validSample demands; amountMinor
        // 1_200 is the body's ¥12.00 in minor units.
        val sample = AutoSample(
            clientId = "c-1", packageName = "com.tencent.mm", appLabel = "微信", title = "微信支付",
            body = "已支付 ¥12.00", postedAt = 1_760_000_000_000L, capturedAt = 1_760_000_001_000L,
            reason = "confirmed", typeHint = "expense", amountMinor = 1_200L, currency = "CNY",
            confidence = "high", parserVersion = 5, rulesVersion = 0,
        )
        // Ok(1): the server counts only clientIds it has not kept yet, and each test starts a new
        // server, so c-1 is accepted once.
        assertEquals(AutoSampleClient.Out.Ok(1), AutoSampleClient.upload(listOf(sample), "1.0"))
    }
}
