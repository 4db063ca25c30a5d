/*
 * Turns a picture behind a content Uri into text from the local multimodal model, on the IO
 * dispatcher. read first checks VisionModelStore.ready. prepare then decodes the image at a
 * reduced size, shrinks it to MAX_EDGE and writes it as a JPEG to the same cache file on every
 * call. That file's path goes to VisionEngine.ask with a prompt chosen by mode, and the trimmed
 * reply is packed into ImageSense.Seen. A failure at any step yields null instead of an exception.
 */
package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 看图记账：把用户拍的/相册里的图交给本地多模态模型读票。
 */
object VisionReader {

    private const val TAG = "TallyVision"

    /** 模型侧最大边。 */
    private const val MAX_EDGE = 1024
    private const val JPEG_QUALITY = 88

    /**
     * 规定字段逐行读，不问「是不是账单」；没有的字段让模型写「无」。
     */
    private const val ENTRY_PROMPT =
        "你是记账助手。仔细看这张图片，读出这笔消费的信息。\n" +
            "严格按下面五行输出，不要解释，不要加标题；图片里没有的信息写「无」：\n" +
            "商户：店名或收款方\n" +
            "金额：实付金额，只写数字\n" +
            "时间：YYYY-MM-DD\n" +
            "商品：买了什么\n" +
            "支付方式：微信、支付宝、银行卡等"

    private const val COMPANION_PROMPT =
        "用一句不超过 40 个字的中文说说这张图片里有什么，只输出这句话，不要解释。"

    /**
     * 读图成一段文本。模型未就绪、解码不了、识别失败或输出为空时返回 null。
     */
    suspend fun read(context: Context, uri: Uri, mode: AiMode): ImageSense.Seen? = withContext(Dispatchers.IO) {
        // Returns before any decoding when the model is not ready, so no work is spent on an
        // unusable engine.
        if (!VisionModelStore.ready) return@withContext null
        val file = prepare(context, uri) ?: return@withContext null

        val prompt = if (mode == AiMode.ENTRY) ENTRY_PROMPT else COMPANION_PROMPT
        // The ENTRY limit leaves room for five labelled lines; the other mode asks for one short
        // sentence.
        val maxTokens = if (mode == AiMode.ENTRY) 160 else 96
        val raw = try {
            VisionEngine.ask(file.absolutePath, prompt, maxTokens)
        } catch (e: Exception) {
            Log.w(TAG, "看图失败，退回系统识别", e)
            return@withContext null
        }.trim().trim('`', '\n', ' ')
        if (raw.isEmpty()) return@withContext null

        if (mode == AiMode.ENTRY) {
            // In ENTRY mode the full reply is the second field and the fourth is the reply with
            // newlines joined by '；', cut to 120 chars.
            ImageSense.Seen(
                emptyList(),
                raw,
                "",
                raw.replace('\n', '；').take(120),
            )
        } else {
            // In the other mode the third field holds the first 40 chars and the fourth holds the
            // full reply.
            ImageSense.Seen(emptyList(), "", raw.take(40), raw)
        }
    }

    /** 缩到模型侧尺寸并写进缓存。 */
    private fun prepare(context: Context, uri: Uri): File? {
        val src = decode(context, uri) ?: return null
        val scaled = scaleDown(src, MAX_EDGE)
        return try {
            val dir = File(context.cacheDir, "vision").apply { mkdirs() }
            val out = File(dir, "shot.jpg")
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            // An empty output file counts as failure and returns null.
            out.takeIf { it.length() > 0L }
        } finally {
            // When scaleDown returned src itself, only one recycle runs, so the same bitmap is not
            // recycled twice.
            if (scaled !== src) src.recycle()
            scaled.recycle()
        }
    }

    private fun decode(context: Context, uri: Uri): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= 28) {
            // 先按目标尺寸降采样解码，不把整图读进内存。
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val longEdge = maxOf(info.size.width, info.size.height)
                // For example, a 4000 px long edge gives 1.95, which rounds to 2, so decoding is
                // at half size. A 3000 px edge rounds to 1 and is decoded at full size.
                val ratio = (longEdge.toFloat() / 2048f).roundToInt().coerceAtLeast(1)
                decoder.setTargetSampleSize(ratio)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // This first pass reads only the dimensions; the stream is consumed, so a second
            // stream is opened below.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            // For example, a long edge of 5000 steps the sample to 2 (2500) and then 4 (1250). The
            // sample is always a power of two.
            while (longEdge / sample > 2048) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }
    } catch (e: Throwable) {
        // 解码失败（坏文件、内存紧）时返回 null。
        null
    }

    private fun scaleDown(src: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = maxOf(src.width, src.height)
        if (longEdge <= maxEdge) return src
        // For example, 2000×1500 gives a ratio of 0.512, producing 1024×768.
        val ratio = maxEdge.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            src,
            (src.width * ratio).roundToInt().coerceAtLeast(1),
            (src.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }
}
