/*
 * Serves a fake model file from a local HTTP server and checks that the download is refused twice.
 * The first refusal comes when the file is too short, and the second when it has the spec's size
 * but not its content. The server address reaches the app through a system property. After the
 * test that property is cleared and the server stopped, so later tests use their usual address.
 * Results are read by polling the model store for a new Failed state.
 */
package plan.jiyiho.cn.tally.ai

import android.app.Application
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import plan.jiyiho.cn.tally.core.ServerBase
import plan.jiyiho.cn.tally.stub.LocalServer

/** A model download from the local server is kept only when its size and SHA-256 match the spec. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelDownloadTest {
    @get:Rule val dir = TemporaryFolder()
    private var server: LocalServer? = null

    @After fun stop() {
        System.clearProperty(ServerBase.PROPERTY)
        server?.stop()
    }

    @Test
    fun aDownloadOfTheWrongSizeOrHashIsRefused() {
        val ctx = RuntimeEnvironment.getApplication()
        val spec = AiModels.light
        // Every mirror of the spec names the same file, which the local server serves.
        val mirror = File(dir.newFolder("mirror"), spec.urls.first().substringAfterLast('/')).apply { writeBytes(ByteArray(1000)) }
        server = LocalServer.start(mirror = listOf(mirror))
        System.setProperty(ServerBase.PROPERTY, server!!.url)
        AiModelStore.init(ctx)

        var before = AiModelStore.state
        AiModelStore.download(ctx, spec)
        assertEquals(
            "下载失败：只拿到 1000 B。已试过 3 个下载源，换一个网络（比如 Wi-Fi 与流量互换）或稍后再试；也可以从本地导入 GGUF。",
            failure(before),
        )

        // The right size, but not the file the spec names.
        RandomAccessFile(mirror, "rw").use { it.setLength(spec.sizeBytes) }
        before = AiModelStore.state
        AiModelStore.download(ctx, spec)
        assertEquals("模型校验不通过，文件已删除，请重新下载", failure(before))
        // After a failed check no model path is left behind.
        assertEquals(null, AiModelStore.modelPath())
    }

    /**
     * Waits up to two minutes for a Failed state other than the one passed in and returns its
     * message; on timeout it returns the current state's text, so the assertion shows what was
     * reached instead.
     */
    private fun failure(before: AiModelState): String {
        val until = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < until) {
            val state = AiModelStore.state
            if (state is AiModelState.Failed && state !== before) return state.message
            Thread.sleep(20)
        }
        return AiModelStore.state.toString()
    }
}
