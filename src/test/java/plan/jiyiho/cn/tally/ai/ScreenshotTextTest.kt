/*
 * Draws a line of receipt text onto a bitmap, saves it as a PNG and checks that ScreenshotText
 * reads the amount back. It also checks that a plain text file is refused with a fixed message.
 * Native graphics mode is needed so the canvas really renders the glyphs into pixels.
 */
package plan.jiyiho.cn.tally.ai

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Screenshot OCR through ScreenshotText, handed on to the machine's tesseract. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTextTest {
    @get:Rule val dir = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheTextOfAScreenshot() = runBlocking {
        val bitmap = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // A white background with black 80-pixel antialiased text keeps the contrast high for
            // recognition.
            drawColor(Color.WHITE)
            drawText("实付 30.50", 40f, 140f, Paint().apply { color = Color.BLACK; textSize = 80f; isAntiAlias = true })
        }
        val file = dir.newFile("shot.png")
        // PNG is lossless, so the quality value has no effect and the pixels are saved as drawn.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val out = ScreenshotText.read(ctx, Uri.fromFile(file))

        // Only the amount 30.50 must be in the text, not the whole line.
        assertTrue(out.toString(), out is ScreenshotText.Outcome.Text && "30.50" in out.value)
    }

    @Test
    fun aFileThatIsNoImageIsRefused() = runBlocking {
        // A .txt file that holds text and cannot be decoded as an image.
        val file = dir.newFile("notes.txt").apply { writeText("打车 30 元，这不是图片") }
        assertEquals(
            ScreenshotText.Outcome.Failed("这张图片读不出来，换一张截图试试"),
            ScreenshotText.read(ctx, Uri.fromFile(file)),
        )
    }
}
