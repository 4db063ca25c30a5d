/*
 * Runs on-device text recognition on an image URI with one lazily created ML Kit Chinese
 * recognizer shared by both functions. Each function loads the image on the IO dispatcher, then
 * turns the recognizer's success and failure callbacks into a suspending result. readSoft reduces
 * every problem to an empty string, while read returns Failed with a user-facing message.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 本地 OCR。
 */
object ScreenshotText {
    /**
     * Built on first use and reused by every later call.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    /**
     * 提取尽力识别出的文字。
     * 识别失败/空返回 "" — 不抛错。
     */
    suspend fun readSoft(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (_: Exception) {
            return@withContext ""
        }
        // Whitespace-only recognition also ends up as the empty string after trimming.
        suspendCancellableCoroutine { cont ->
            recognizer.process(image)
                .addOnSuccessListener { cont.resume(it.text.trim()) }
                .addOnFailureListener { cont.resume("") }
        }
    }

    /**
     * Result of read: Text holds non-empty trimmed text, and Failed holds a message for the user.
     */
    sealed interface Outcome {
        data class Text(val value: String) : Outcome
        data class Failed(val message: String) : Outcome
    }

    suspend fun read(context: Context, uri: Uri): Outcome = withContext(Dispatchers.IO) {
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (_: Exception) {
            return@withContext Outcome.Failed("这张图片读不出来，换一张截图试试")
        }
        suspendCancellableCoroutine<Outcome> { cont ->
            recognizer.process(image)
                .addOnSuccessListener {
                    // Trimming before the empty check means whitespace-only output becomes Failed,
                    // not Text.
                    val text = it.text.trim()
                    cont.resume(
                        if (text.isEmpty()) Outcome.Failed("截图里没有识别到文字，换一张付款详情截图试试")
                        else Outcome.Text(text)
                    )
                }
                .addOnFailureListener {
                    cont.resume(Outcome.Failed("截图识别没有完成，请重试"))
                }
        }
    }
}
