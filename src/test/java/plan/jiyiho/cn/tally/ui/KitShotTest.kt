/*
 * Renders the app's UI kit inside a Robolectric ComponentActivity with native graphics, saves the
 * frame as target/ui-kit.png and counts exact pixel colours to show that text and a filled button
 * were drawn. The tree is set in the warm light theme, and the assertions fetch the same scheme
 * through schemeFor, so both calls must name the same theme and mode. The qualifiers fix a 411 by
 * 891 dp screen at xxhdpi, so the bitmap size and the pixel counts stay the same from run to run.
 */
package plan.jiyiho.cn.tally.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.tally.ui.theme.TallyTheme
import plan.jiyiho.cn.tally.ui.theme.Type
import plan.jiyiho.cn.tally.ui.theme.schemeFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KitShotTest {
    @Test
    fun kitDrawsTextAndButtons() {
        // setup() takes the activity through create, start and resume, so it has a window to
        // compose into.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TallyTheme(dark = false, colorTheme = "warm", window = null) {
                Column(
                    Modifier.fillMaxSize().background(s.paper).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    PageTitle("本月账单")
                    Text("今天支出 ¥ 42.00", color = s.ink, fontSize = Type.h2)
                    Card { Body("午饭、打车和一杯咖啡。") }
                    Segmented(listOf("支出", "收入"), 0, {})
                    Chip("餐饮", selected = true)
                    Button("保存", {})
                    Button("取消", {}, tone = BtnTone.GHOST)
                }
            }
        }
        // Runs the queued composition, layout and draw passes; before this the decor view has no
        // size for the bitmap.
        shadowOf(Looper.getMainLooper()).idle()
        val v = activity.window.decorView
        // ARGB_8888 keeps each colour exact, which the equality counts below rely on.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // The target folder must already exist under the working directory, or opening the stream
        // fails and so does the test.
        File("target/ui-kit.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Warm and light, matching the TallyTheme call above.
        val light = schemeFor("warm", false)
        // Row-major pixels with a stride equal to the width.
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Glyph strokes carry the ink colour, the primary button its violet fill.
        assertTrue("text", pixels.count { it == light.ink.toArgb() } > 200)
        assertTrue("button", pixels.count { it == light.violet.toArgb() } > 2000)
    }
}
