/*
 * Paints a 1080×1440 promotional poster into an in-memory Bitmap in one of two styles, then lets
 * the user save it to the gallery or pass it to the system share sheet. renderShareCard picks
 * renderStandardCard or renderVibrantCard. Both draw the shared backdrop with drawGlassBackdrop,
 * the logo with drawBrand, and text through paint and fitted, which shrinks font sizes to fit a
 * pixel width. ShareCardSheet remembers the bitmap per context, resolved language and style,
 * previews it, and hands it to saveShareCard on the IO dispatcher or to shareCardImage, which
 * writes a cache PNG through writeShareFile and exposes it through FileProvider. When a save fails
 * before Android 10, requestLegacyStorage asks for write permission and the user has to tap save
 * again.
 */
package plan.jiyiho.cn.tally.screens

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.R
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.ShareCardStyle
import plan.jiyiho.cn.tally.core.ShareCardStylePref
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * 分享海报生成器 —— 纯 Canvas 手绘。用 Android 自带的 `android.graphics.Canvas` / `Paint` / `Bitmap`
 * 在内存里画出一张 1080×1440（3:4）的海报，周围带 glass 底图。
 */

// ---- 画布尺寸（3:4）----
private const val CARD_W = 1080
/**
 * Every coordinate below is an absolute pixel in this 1080×1440 space, and the preview's
 * aspectRatio(3f / 4f) assumes this ratio, so changing either dimension means revisiting all
 * layout numbers.
 */
private const val CARD_H = 1440

// Palette.
private const val INK = -0xdfdee1
/**
 * Colours are ARGB ints written as negative hex literals because an opaque alpha byte sets the
 * sign bit of a Kotlin Int.
 */
private const val INK_SECONDARY = -0x7a7981
private const val INK_TERTIARY = -0x595961
private const val PAPER = -0x8090e
private const val VIOLET = -0x8a9837
private const val VIOLET_DEEP = -0xa8b65a
private const val CORAL = -0x85a7
private const val AMBER = -0x3db5
private const val MINT = -0xa03850
private const val BORDER = -0x1a1e28

/**
 * The when is exhaustive over ShareCardStyle, so adding a style fails to compile until it gets a
 * renderer here. The default lang is evaluated at each call.
 */
fun renderShareCard(
    context: Context,
    lang: I18n.Lang = AppLanguage.current(),
    style: ShareCardStyle = ShareCardStyle.STANDARD,
): Bitmap =
    when (style) {
        ShareCardStyle.STANDARD -> renderStandardCard(context, lang)
        ShareCardStyle.VIBRANT -> renderVibrantCard(context, lang)
    }

/** Diagonal base gradient, soft radial glows, a white veil, a glass sheen and a bright top fade. */
private fun drawGlassBackdrop(
    c: Canvas,
    topColor: Int,
    bottomColor: Int,
    glows: List<IntArray>,
    veilTop: Int,
) {
    val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    // The base gradient runs along the card's diagonal, from topColor at the top-left corner to
    // bottomColor at the bottom-right corner.
    bg.shader =
        LinearGradient(
            0f,
            0f,
            CARD_W.toFloat(),
            CARD_H.toFloat(),
            topColor,
            bottomColor,
            Shader.TileMode.CLAMP,
        )
    c.drawRect(0f, 0f, CARD_W.toFloat(), CARD_H.toFloat(), bg)

    // Each glow: cx, cy, radius, color, alpha.
    for (glow in glows) {
        val cx = glow[0].toFloat()
        val cy = glow[1].toFloat()
        val radius = glow[2].toFloat()
        // The alpha byte of glow[3] is masked off, so only its RGB counts; the glow's opacity
        // comes from glow[4], which must be 0–255 to fit in the top byte.
        val rgb = glow[3] and 0x00FFFFFF
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient fades from rgb at alpha glow[4] in the centre to the same rgb fully
        // transparent at the radius, so the circle has no visible edge. Example: glow[4] = 0x30
        // gives a centre colour of 0x30rrggbb.
        glowPaint.shader =
            RadialGradient(
                cx,
                cy,
                radius,
                intArrayOf((glow[4] shl 24) or rgb, rgb),
                null,
                Shader.TileMode.CLAMP,
            )
        c.drawCircle(cx, cy, radius, glowPaint)
    }

    val veil = Paint(Paint.ANTI_ALIAS_FLAG)
    // White veil: alpha veilTop at the top and bottom, dipping by 12 at 58% of the height.
    // Example: veilTop 0x66 (102) dips to 90. veilTop must stay between 12 and 255, or the shifted
    // alpha leaves the byte.
    val base = veilTop shl 24 or 0xFFFFFF
    val low = (veilTop - 12) shl 24 or 0xFFFFFF
    veil.shader =
        LinearGradient(
            0f,
            0f,
            0f,
            CARD_H.toFloat(),
            intArrayOf(base, low, base),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP,
        )
    c.drawRect(0f, 0f, CARD_W.toFloat(), CARD_H.toFloat(), veil)

    val liquidGlass = Paint(Paint.ANTI_ALIAS_FLAG)
    // The sheen axis starts outside the card at (-260, -120). Two white bands peak at 34% and 68%
    // of that axis; because the end colours are transparent, CLAMP leaves the rest of the card
    // untouched.
    liquidGlass.shader =
        LinearGradient(
            -260f,
            -120f,
            1020f,
            980f,
            intArrayOf(
                0x00FFFFFF,
                0x3AFFFFFF,
                0x00FFFFFF,
                0x20FFFFFF,
                0x00FFFFFF,
            ),
            floatArrayOf(0.16f, 0.34f, 0.48f, 0.68f, 0.84f),
            Shader.TileMode.CLAMP,
        )
    c.drawRect(0f, 0f, CARD_W.toFloat(), CARD_H.toFloat(), liquidGlass)

    val topFade = Paint(Paint.ANTI_ALIAS_FLAG)
    // The top 140 px brighten from white at alpha 0x66 down to nothing, laid over everything drawn
    // before.
    topFade.shader = LinearGradient(0f, 0f, 0f, 140f, 0x66FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, CARD_W.toFloat(), 140f, topFade)
}

/**
 * Layers are painted strictly back to front: backdrop, header, copy, QR card, then footer. Moving
 * a step earlier would hide it under later fills.
 */
private fun renderStandardCard(
    context: Context,
    lang: I18n.Lang,
): Bitmap {
    // Translates with the passed lang, not the app-wide current language, so the poster matches
    // the language the sheet resolved.
    fun t(s: String): String = I18n.translate(s, lang)

    // A new ARGB_8888 bitmap is made on every call; the alpha channel is needed for the
    // translucent glows and veils to blend.
    val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)

    // ── background ──
    drawGlassBackdrop(
        c = c,
        topColor = -0x60702,
        bottomColor = -0x121509,
        glows =
            listOf(
                intArrayOf(940, 80, 600, -0x8a9837, 0x30),
                intArrayOf(40, 720, 540, -0x90700b, 0x22),
                intArrayOf(1000, 1340, 480, -0x85a7, 0x1c),
            ),
        veilTop = 0x66,
    )

    // ── header / logo ──
    val logoX = 96f
    val logoY = 100f
    val logoSize = 118f
    // The logo spans x 96–214, so the title starting at x 248 leaves a 34 px gap after it.
    drawBrand(c, logoX, logoY, logoSize)
    c.drawText(t("Tally · 点账"), 248f, 166f, paint(58f, INK, bold = true))
    val tagText = t("永久免费无广告且专业的记账工具")
    // The 734 px limit is 984 − 250, which keeps the tagline inside the same right margin as the
    // rule below.
    c.drawText(tagText, 250f, 210f, fitted(tagText, 27f, INK_SECONDARY, false, 734f))

    val rule = Paint()
    rule.color = BORDER
    // A 2 px hairline from 96 to 984 gives equal 96 px side margins on the 1080 px canvas.
    c.drawRect(96f, 282f, 984f, 284f, rule)

    // ── middle copy / hierarchy ──
    val hero1 = t("让每一笔钱有记录，")
    val hero2 = t("让每一份财务状况有依据。")
    val badge = t("本地账本 · 端到端加密云同步 · 无广告无埋点")
    // The 888 px limit is the full content width, 984 − 96.
    c.drawText(hero1, 96f, 452f, fitted(hero1, 56f, INK, true, 888f))
    c.drawText(hero2, 96f, 532f, fitted(hero2, 56f, INK, true, 888f))
    c.drawText(badge, 96f, 606f, fitted(badge, 25f, INK_SECONDARY, false, 888f))

    // ── QR contrast card ──
    val qrBox = RectF(96f, 682f, 984f, 1226f)
    val cardShadow = Paint(Paint.ANTI_ALIAS_FLAG)
    cardShadow.color = Color.WHITE
    cardShadow.setShadowLayer(34f, 0f, 16f, 0x1620211F)
    // The first pass casts an offset shadow from a white shape. The second fill without a shadow
    // layer keeps the card face crisp, and the stroke then outlines it.
    c.drawRoundRect(qrBox, 40f, 40f, cardShadow)
    val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    cardFill.color = Color.WHITE
    cardFill.style = Paint.Style.FILL
    c.drawRoundRect(qrBox, 40f, 40f, cardFill)
    val cardStroke = Paint(Paint.ANTI_ALIAS_FLAG)
    cardStroke.color = BORDER
    cardStroke.style = Paint.Style.STROKE
    cardStroke.strokeWidth = 2f
    c.drawRoundRect(qrBox, 40f, 40f, cardStroke)

    val qrTitle = t("扫码下载 Android 版")
    val qrHint = t("官网直装 · 不经过应用商店")
    c.drawText(qrTitle, 148f, 776f, fitted(qrTitle, 40f, INK, true, 800f))
    c.drawText(qrHint, 148f, 820f, fitted(qrHint, 26f, INK_SECONDARY, false, 800f))

    // The QR image is decoded again on every render. If decoding returns null, the QR square stays
    // blank and everything else is still drawn.
    val qr = BitmapFactory.decodeResource(context.resources, R.drawable.qr_download)
    if (qr != null) {
        val qrPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        qrPaint.setFilterBitmap(true)
        // A null source rect scales the whole QR bitmap into the 300×300 target; bitmap filtering
        // smooths that scaling.
        c.drawBitmap(qr, null, RectF(148f, 870f, 448f, 1170f), qrPaint)
    }

    val qrStep = t("打开相机扫一扫")
    val qrVer = t("适用于 Android 7.0 及以上")
    c.drawText(qrStep, 500f, 944f, fitted(qrStep, 29f, INK, false, 484f))
    // The address is drawn with plain paint, so it is neither translated nor shrunk to fit.
    c.drawText("plan.jiyiho.cn/Tally", 500f, 996f, paint(30f, VIOLET_DEEP, bold = true))
    c.drawText(qrVer, 500f, 1046f, fitted(qrVer, 25f, INK_SECONDARY, false, 484f))
    val trust = t("数据只属于你")
    val trustPaint = fitted(trust, 26f, Color.WHITE, false, 424f)
    // Pill width is the fitted text width plus 60, giving 30 px of padding on each side, which is
    // why the text starts at 530. The 424 px cap keeps the pill at most 484 wide, so it ends by x
    // 984. Example: text measuring 200 gives a pill from 500 to 760.
    val tagW = trustPaint.measureText(trust) + 60f
    val tag = RectF(500f, 1092f, 500f + tagW, 1154f)
    val tagBg = Paint(Paint.ANTI_ALIAS_FLAG)
    tagBg.color = VIOLET
    // A radius of 31 is half the 62 px pill height, so the ends are fully round.
    c.drawRoundRect(tag, 31f, 31f, tagBg)
    c.drawText(trust, 530f, 1134f, trustPaint)

    // ── footer ──
    val rule2 = Paint()
    rule2.color = BORDER
    c.drawRect(96f, 1290f, 984f, 1292f, rule2)
    c.drawText(t("Tally · 点账"), 96f, 1350f, paint(26f, INK, bold = true))
    val slogan = t("让每一笔钱，都有迹可循")
    val sloganPaint = fitted(slogan, 24f, INK_TERTIARY, false, 560f)
    // With right alignment, x 984 is where the slogan ends, matching the right margin. The 560 px
    // cap keeps it clear of the footer brand text on the left.
    sloganPaint.textAlign = Paint.Align.RIGHT
    c.drawText(slogan, 984f, 1350f, sloganPaint)

    return bmp
}

/**
 * Reuses the backdrop, header and footer scheme of the standard card, but adds sparkles, feature
 * chips, the mascot scene with a speech bubble, and a smaller QR card near the bottom.
 */
private fun renderVibrantCard(
    context: Context,
    lang: I18n.Lang,
): Bitmap {
    fun t(s: String): String = I18n.translate(s, lang)

    val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    drawGlassBackdrop(
        c = c,
        topColor = -0x40e,
        bottomColor = -0x121806,
        glows =
            listOf(
                intArrayOf(952, 96, 380, -0x85a7, 0x3c),
                intArrayOf(40, 760, 440, -0x8a9837, 0x30),
                intArrayOf(900, 1260, 400, -0x3db5, 0x2e),
            ),
        veilTop = 0x4e,
    )

    // Each sparkle: x, y, shape (0 = dot, otherwise tilted dash).
    val sparkles =
        listOf(
            floatArrayOf(884f, 300f, 0f),
            floatArrayOf(972f, 404f, 1f),
            floatArrayOf(64f, 748f, 1f),
            floatArrayOf(1012f, 706f, 0f),
            floatArrayOf(84f, 986f, 0f),
            floatArrayOf(1006f, 972f, 1f),
            floatArrayOf(520f, 296f, 1f),
            floatArrayOf(640f, 250f, 0f),
        )
    val sparkleColors = intArrayOf(-0x85a7, -0x3db5, -0xa03850, -0x8a9837)
    // Colours cycle by index modulo 4, so each of the 8 sparkles shares its colour with one other.
    // Setting alpha after color overrides the colour's own alpha.
    sparkles.forEachIndexed { index, spec ->
        val color = sparkleColors[index % sparkleColors.size]
        val particle = Paint(Paint.ANTI_ALIAS_FLAG)
        particle.color = color
        particle.alpha = 0x78
        // The shape flag is compared exactly with 0f; any other value draws the tilted dash.
        if (spec[2] == 0f) {
            c.drawCircle(spec[0], spec[1], 9f, particle)
        } else {
            // save and restore bracket the rotation, so only this dash is turned −32° about its
            // own centre; without restore, every later drawing would be rotated too.
            c.save()
            c.rotate(-32f, spec[0], spec[1])
            c.drawRoundRect(RectF(spec[0] - 15f, spec[1] - 6f, spec[0] + 15f, spec[1] + 6f), 6f, 6f, particle)
            c.restore()
        }
    }

    val logoX = 96f
    val logoY = 100f
    val logoSize = 118f
    drawBrand(c, logoX, logoY, logoSize)
    c.drawText(t("Tally · 点账"), 248f, 166f, paint(58f, INK, bold = true))
    val tagText = t("永久免费无广告且专业的记账工具")
    c.drawText(tagText, 250f, 210f, fitted(tagText, 27f, INK_SECONDARY, false, 734f))

    val rule = Paint()
    rule.color = BORDER
    c.drawRect(96f, 282f, 984f, 284f, rule)

    val liveCopy1 = t("记账这件事，")
    val liveCopy2 = t("点点陪你一起做。")
    val liveCopy3 = t("说一句话就能记账 · 数据只留在你的手机")
    c.drawText(liveCopy1, 96f, 400f, fitted(liveCopy1, 56f, INK, true, 888f))
    c.drawText(liveCopy2, 96f, 472f, fitted(liveCopy2, 56f, VIOLET_DEEP, true, 888f))
    c.drawText(liveCopy3, 96f, 534f, fitted(liveCopy3, 25f, INK_SECONDARY, false, 888f))

    // chipX is the left edge of the next chip and only moves forward after a chip is actually
    // drawn.
    var chipX = 96f
    listOf(
        t("语音记账") to -0x85a7,
        t("端到端加密") to -0xa03850,
        t("无广告无埋点") to -0x3db5,
    ).forEach { (label, dotColor) ->
        val chipPaint = paint(23f, INK, bold = true)
        // The extra 78 px covers 46 px from the chip's left edge to the text (the dot sits at 27)
        // plus 32 px of right padding.
        val chipW = chipPaint.measureText(label) + 78f
        // A chip that would pass x 984 is skipped. return@forEach moves on to the next label
        // without advancing chipX, so a later, shorter label can still fit in the same space.
        if (chipX + chipW > 984f) return@forEach
        val chip = RectF(chipX, 566f, chipX + chipW, 622f)
        val chipShadow = Paint(Paint.ANTI_ALIAS_FLAG)
        chipShadow.color = Color.WHITE
        chipShadow.setShadowLayer(16f, 0f, 6f, 0x1420211F)
        c.drawRoundRect(chip, 28f, 28f, chipShadow)
        val chipFill = Paint(Paint.ANTI_ALIAS_FLAG)
        chipFill.color = Color.WHITE
        c.drawRoundRect(chip, 28f, 28f, chipFill)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        dot.color = dotColor
        c.drawCircle(chipX + 27f, 594f, 8f, dot)
        c.drawText(label, chipX + 46f, 602f, chipPaint)
        // The next chip starts 14 px after this chip's right edge.
        chipX = chip.right + 14f
    }

    // The mascot is centred at (300, 862) with size 424, so it covers x 88–512 and y 650–1074. Its
    // body is INK, its face strokes are PAPER and its sparkle is AMBER.
    drawBlob(c, 300f, 862f, 424f, INK, PAPER, AMBER)
    drawHeart(c, 512f, 936f, 16f, -0x85a7)
    drawHeart(c, 548f, 996f, 11f, -0x3db5)
    drawSpark(c, 486f, 706f, 20f, -0x8a9837)

    val bubble = RectF(566f, 690f, 984f, 846f)
    val bubbleShadow = Paint(Paint.ANTI_ALIAS_FLAG)
    bubbleShadow.color = Color.WHITE
    bubbleShadow.setShadowLayer(26f, 0f, 10f, 0x1820211F)
    c.drawRoundRect(bubble, 44f, 44f, bubbleShadow)
    val bubbleFill = Paint(Paint.ANTI_ALIAS_FLAG)
    bubbleFill.color = Color.WHITE
    c.drawRoundRect(bubble, 44f, 44f, bubbleFill)
    val bubbleTail = Path()
    // The tail's base sits at x 574, 8 px inside the bubble's left edge, so the two white shapes
    // join without a seam. Its tip points left toward the mascot at x 516.
    bubbleTail.moveTo(574f, 772f)
    bubbleTail.lineTo(516f, 812f)
    bubbleTail.lineTo(574f, 838f)
    bubbleTail.close()
    val tailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    tailPaint.color = Color.WHITE
    c.drawPath(bubbleTail, tailPaint)
    val bubbleText = t("今天也记一笔吧！")
    // 334 px is the space from x 610 to 40 px short of the bubble's right edge at 984.
    c.drawText(bubbleText, 610f, 768f, fitted(bubbleText, 36f, INK, true, 334f))
    val mascot = t("Tally 吉祥物 · 点点")
    c.drawText(mascot, 610f, 816f, fitted(mascot, 22f, INK_TERTIARY, false, 334f))

    val card = RectF(96f, 1104f, 984f, 1330f)
    val cardShadow = Paint(Paint.ANTI_ALIAS_FLAG)
    cardShadow.color = Color.WHITE
    cardShadow.setShadowLayer(30f, 0f, 14f, 0x1820211F)
    c.drawRoundRect(card, 40f, 40f, cardShadow)
    val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    cardFill.color = Color.WHITE
    cardFill.style = Paint.Style.FILL
    c.drawRoundRect(card, 40f, 40f, cardFill)
    val cardStroke = Paint(Paint.ANTI_ALIAS_FLAG)
    cardStroke.color = BORDER
    cardStroke.style = Paint.Style.STROKE
    cardStroke.strokeWidth = 2f
    c.drawRoundRect(card, 40f, 40f, cardStroke)

    val qr = BitmapFactory.decodeResource(context.resources, R.drawable.qr_download)
    if (qr != null) {
        val qrPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        qrPaint.setFilterBitmap(true)
        // The QR is 170×170 and sits inside the card's y range of 1104–1330 with a 28 px inset.
        c.drawBitmap(qr, null, RectF(140f, 1132f, 310f, 1302f), qrPaint)
    }
    val qrTitle = t("扫码下载 Android 版")
    val qrHint = t("打开相机扫一扫 · 官网直装")
    val qrVer = t("适用于 Android 7.0 及以上")
    c.drawText(qrTitle, 350f, 1180f, fitted(qrTitle, 32f, INK, true, 604f))
    c.drawText(qrHint, 350f, 1222f, fitted(qrHint, 23f, INK_SECONDARY, false, 604f))
    c.drawText("plan.jiyiho.cn/Tally", 350f, 1266f, paint(26f, VIOLET_DEEP, bold = true))
    c.drawText(qrVer, 350f, 1302f, fitted(qrVer, 21f, INK_TERTIARY, false, 604f))

    val rule2 = Paint()
    rule2.color = BORDER
    c.drawRect(96f, 1356f, 984f, 1358f, rule2)
    c.drawText(t("Tally · 点账"), 96f, 1402f, paint(22f, INK, bold = true))
    val slogan = t("让每一笔钱，都有迹可循")
    val sloganPaint = fitted(slogan, 21f, INK_TERTIARY, false, 560f)
    sloganPaint.textAlign = Paint.Align.RIGHT
    c.drawText(slogan, 984f, 1402f, sloganPaint)
    return bmp
}

/**
 * Mascot: a teardrop blob, a tiny leaf on top, ^ ^ eyes, a small curving smile and one sparkle
 * off the right side. Drawn in a 200-unit square of side `size`, centred on (cx, cy).
 */
private fun drawBlob(
    c: Canvas,
    cx: Float,
    cy: Float,
    size: Float,
    body: Int,
    eye: Int,
    accent: Int,
) {
    // Translating and then scaling puts design unit (0, 0) at the square's top-left, and (100,
    // 100) lands on (cx, cy). Example: size 424 gives s = 2.12, so the 7.5-unit eye stroke is
    // about 15.9 px.
    val s = size / 200f
    c.save()
    c.translate(cx - size / 2f, cy - size / 2f)
    c.scale(s, s)

    // The ground shadow is drawn first so the body overlaps its upper part.
    val shadow = RectF(54f, 175f, 146f, 187f)
    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    shadowPaint.color = INK
    shadowPaint.alpha = 0x22
    c.drawOval(shadow, shadowPaint)

    val leaf = Path()
    leaf.moveTo(74f, 40f)
    leaf.cubicTo(64f, 20f, 42f, 14f, 34f, 25f)
    leaf.cubicTo(27f, 35f, 36f, 47f, 46f, 41f)
    leaf.cubicTo(52f, 37f, 50f, 30f, 45f, 29f)
    leaf.cubicTo(54f, 23f, 65f, 30f, 69f, 45f)
    leaf.close()

    val bodyPath = Path()
    bodyPath.moveTo(100f, 30f)
    bodyPath.cubicTo(117f, 30f, 132f, 41f, 141f, 60f)
    bodyPath.cubicTo(151f, 81f, 160f, 103f, 160f, 126f)
    bodyPath.cubicTo(160f, 152f, 143f, 170f, 119f, 176f)
    bodyPath.cubicTo(95f, 182f, 69f, 174f, 53f, 156f)
    bodyPath.cubicTo(37f, 138f, 31f, 112f, 35f, 88f)
    bodyPath.cubicTo(39f, 62f, 57f, 40f, 79f, 33f)
    bodyPath.cubicTo(85f, 31f, 92f, 30f, 100f, 30f)
    bodyPath.close()

    val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    bodyPaint.color = body
    // The leaf shares the body paint and is drawn first; the body then covers where the leaf meets
    // it.
    c.drawPath(leaf, bodyPaint)
    c.drawPath(bodyPath, bodyPaint)

    // One stroke paint serves every facial feature. The width is 7.5 for the eyes and is reduced
    // to 6 only after both eyes are drawn, so this order matters.
    val feature = Paint(Paint.ANTI_ALIAS_FLAG)
    feature.color = eye
    feature.style = Paint.Style.STROKE
    feature.strokeCap = Paint.Cap.ROUND
    feature.strokeWidth = 7.5f

    val leftEye = Path()
    leftEye.moveTo(68f, 113f)
    leftEye.quadTo(80f, 96f, 93f, 113f)
    c.drawPath(leftEye, feature)

    val rightEye = Path()
    rightEye.moveTo(110f, 110f)
    rightEye.quadTo(122f, 93f, 135f, 110f)
    c.drawPath(rightEye, feature)

    feature.strokeWidth = 6f
    val smile = Path()
    smile.moveTo(88f, 129f)
    smile.quadTo(100f, 140f, 112f, 129f)
    c.drawPath(smile, feature)

    // Called while the scaled transform is active, so its centre and radius are in design units. x
    // 166 lies just outside the body's right edge at 160.
    drawSpark(c, 166f, 50f, 12f, accent)
    // Pairs with the save above so the translate and scale do not leak into the caller's later
    // drawing.
    c.restore()
}

private fun drawSpark(
    c: Canvas,
    cx: Float,
    cy: Float,
    r: Float,
    color: Int,
) {
    // Four-pointed star with tips at distance r. Each quadratic goes tip to tip through a control
    // point 0.18r from the centre, which pinches the sides inward. Example: r = 20 puts the
    // controls 3.6 px off the centre.
    val path = Path()
    path.moveTo(cx, cy - r)
    path.quadTo(cx + r * 0.18f, cy - r * 0.18f, cx + r, cy)
    path.quadTo(cx + r * 0.18f, cy + r * 0.18f, cx, cy + r)
    path.quadTo(cx - r * 0.18f, cy + r * 0.18f, cx - r, cy)
    path.quadTo(cx - r * 0.18f, cy - r * 0.18f, cx, cy - r)
    path.close()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color
    c.drawPath(path, paint)
}

private fun drawHeart(
    c: Canvas,
    cx: Float,
    cy: Float,
    r: Float,
    color: Int,
) {
    val path = Path()
    // The heart starts at its bottom tip (cy + 0.9r). Two mirrored cubics meet at the top notch
    // (cy − 0.4r) and return to the tip, so the shape stays symmetric about cx.
    path.moveTo(cx, cy + r * 0.9f)
    path.cubicTo(cx - r * 1.5f, cy - r * 0.2f, cx - r, cy - r * 1.2f, cx, cy - r * 0.4f)
    path.cubicTo(cx + r, cy - r * 1.2f, cx + r * 1.5f, cy - r * 0.2f, cx, cy + r * 0.9f)
    path.close()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color
    c.drawPath(path, paint)
}

private fun paint(
    size: Float,
    color: Int,
    bold: Boolean = false,
): Paint {
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.color = color
    p.textSize = size
    // Requests the generic sans-serif family in bold or normal; each call builds a fresh Paint, so
    // callers can change it without affecting others.
    p.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    return p
}

/** paint() 字面量字号为最大值。Canvas 上没有 Compose 的 TextAutoSize，这里先按输入文本
 * 探测可用宽度，必要时按 1px 向下收缩，最多收到下限（最大值的 0.68）。 */
private fun fitted(
    text: String,
    maxSize: Float,
    color: Int,
    bold: Boolean = false,
    maxWidth: Float,
): Paint {
    val paint = paint(maxSize, color, bold)
    // The loop stops once the text fits or the size drops to the floor, so text can still overflow
    // at the floor. Example: maxSize 56 gives a floor of 38.08; the loop can step 56, 55, … 39, 38
    // and then stop, so the last size is up to 1 px below the floor.
    val minSize = maxSize * 0.68f
    var size = maxSize
    while (size > minSize && paint.measureText(text) > maxWidth) {
        size -= 1f
        paint.textSize = size
    }
    return paint
}

/**
 * 品牌 logo —— 紫色圆角矩形底 + 白色 4 根竖条 + 浅色对角线。`x`/`y` 是左上角，`size` 是外框边长。
 * 圆角/笔宽按 108 单位的标尺缩放。
 */
private fun drawBrand(
    c: Canvas,
    x: Float,
    y: Float,
    size: Float,
) {
    // u maps the 108-unit design grid to pixels. Example: size 118 gives u ≈ 1.093, so the corner
    // radius is about 26 px.
    val u = size / 108f
    val rect = RectF(x, y, x + size, y + size)
    val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    bg.color = VIOLET
    c.drawRoundRect(rect, 24f * u, 24f * u, bg)

    val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    bar.style = Paint.Style.STROKE
    bar.strokeWidth = 9f * u
    bar.strokeCap = Paint.Cap.ROUND
    bar.color = Color.WHITE
    // Four white bars at x 36, 48, 60 and 72 units run from y 36 to 72. The PAPER diagonal below
    // reuses the same stroke width and cap and is drawn over them.
    floatArrayOf(36f, 48f, 60f, 72f).forEach { col ->
        c.drawLine(x + col * u, y + 36f * u, x + col * u, y + 72f * u, bar)
    }
    bar.color = PAPER
    c.drawLine(x + 32f * u, y + 74f * u, x + 76f * u, y + 34f * u, bar)
}

// ---- 持久化 + 分享 ----

/** 写成私有缓存目录下的 PNG，返回文件（给分享 Intent 用 FileProvider 取 content:// uri）。 */
fun writeShareFile(
    context: Context,
    bitmap: Bitmap,
): File {
    // Each call creates a new timestamped file in cacheDir/share; nothing here deletes earlier
    // files. The mkdirs result is ignored, and an existing directory is fine.
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    val file = File(dir, "tally-share-${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality of 100 has no effect. use closes the stream even when
    // compress throws; the exception still reaches the caller.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** 拉起系统分享面板，把海报递给任意接收位图的 App（微信/QQ/相册/…）。 */
fun shareCardImage(
    context: Context,
    bitmap: Bitmap,
) {
    val file = writeShareFile(context, bitmap)
    // The authority must match a FileProvider registered as the package name plus ".fileprovider",
    // and that provider must cover the cache "share" folder. Otherwise getUriForFile throws, and
    // ShareCardSheet turns that into its failure toast.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send =
        Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    // NEW_TASK lets this start from a non-Activity context. A failure to start propagates to the
    // caller.
    context.startActivity(
        Intent.createChooser(send, I18n.translate("分享 Tally")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * 保存到相册。返回是否成功。Android 10+ 走 MediaStore 写入 Pictures/Tally；
 * 更早的版本走 [MediaStore.Images.Media.insertImage]（需要 WRITE_EXTERNAL_STORAGE，
 * 返回 null 时当作失败）。
 */
fun saveShareCard(
    context: Context,
    bitmap: Bitmap,
): Boolean =
    try {
        val name = "Tally-${System.currentTimeMillis()}.png"
        // Before Android 10, insertImage's null result means failure. A missing permission
        // surfaces as an exception, which the catch below also turns into false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, name, "Tally share card") != null
        } else {
            val values =
                ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Tally")
                    // IS_PENDING = 1 keeps the entry hidden from other apps while its bytes are
                    // written; it is cleared after the stream closes.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                false
            } else {
                // use closes the output stream before the pending flag is reset, so the image is
                // complete when it becomes visible.
                resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            }
        }
    } catch (_: Throwable) {
        false
    }

// ============================================================================
// ShareCardSheet
// ============================================================================

/**
 * 分享海报底部弹层：海报预览、样式切换、保存到相册与系统分享。
 *
 * 海报在 remember 中按 context / 语言 / 样式渲染；保存到相册放到 IO 线程执行。
 */
@Composable
fun ShareCardSheet(
    nav: Nav,
    visible: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val language = AppLanguage.selected
    // The configuration's first locale lets AppLanguage.resolve turn the selected setting into a
    // concrete lang. That resolved value, not the raw selection, keys the bitmap.
    val locale = LocalConfiguration.current.locales[0]
    val lang = AppLanguage.resolve(language, locale)
    val style = ShareCardStylePref.selected
    // Changing the style in Segmented or the language re-renders the poster. Other recompositions
    // reuse the cached bitmap. Rendering runs during composition on the main thread.
    val bitmap = remember(context, lang, style) { renderShareCard(context, lang, style) }
    // saving blocks double taps and drives the button's label, enabled state and busy indicator.
    var saving by remember { mutableStateOf(false) }

    // 依赖 nav 防 stale capture。
    val close = remember(nav) { { nav.shareCard = false } }

    Sheet(
        visible = visible,
        title = "分享给好友",
        onDismiss = close,
        titleTrailing = {
            Segmented(
                options = listOf("标准版", "活力版"),
                index = if (style == ShareCardStyle.STANDARD) 0 else 1,
                onChange = { ShareCardStylePref.select(context, if (it == 0) ShareCardStyle.STANDARD else ShareCardStyle.VIBRANT) },
                cellHeight = 28.dp,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            // 分享海报预览，居中显示
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The preview is capped at 330 dp wide. The 3:4 ratio matches the 1080×1440
                // bitmap, so Fit fills the box without letterboxing.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = I18n.translate("Tally 分享海报", lang),
                    contentScale = ContentScale.Fit,
                    modifier =
                        Modifier
                            .widthIn(max = 330.dp)
                            .fillMaxWidth()
                            .aspectRatio(3f / 4f)
                            .clip(RoundedCornerShape(Radius.md)),
                )
            }
            Button(
                label = if (saving) "正在保存…" else "保存到相册",
                onClick = {
                    if (!saving) {
                        saving = true
                        scope.launch {
                            // The gallery write runs on the IO dispatcher; the state updates and
                            // toasts after it resume on the scope's dispatcher.
                            val ok = withContext(Dispatchers.IO) { saveShareCard(context, bitmap) }
                            saving = false
                            if (ok) {
                                nav.say("已保存到相册（Pictures/Tally）", ToastTone.SUCCESS)
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                nav.say("需要存储权限才能保存到相册，请允许后再试一次", ToastTone.DANGER)
                                requestLegacyStorage(context)
                            } else {
                                nav.say("保存失败，请稍后再试", ToastTone.DANGER)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                icon = "download",
                enabled = !saving,
                busy = saving,
            )
            Button(
                label = "分享图片",
                onClick = {
                    runCatching { shareCardImage(context, bitmap) }
                        .onFailure { nav.say("这台设备上没有能接收图片的应用", ToastTone.DANGER) }
                },
                modifier = Modifier.fillMaxWidth(),
                tone = BtnTone.GHOST,
                icon = "upload",
            )
            // 底部呼吸位
            Spacer(Modifier.height(Space.s1))
        }
    }
}

/**
 * Android 10 以下保存到相册需要 WRITE_EXTERNAL_STORAGE；向宿主 Activity 请求该权限。
 * 结果不在此处理，需用户再点一次「保存到相册」重试。
 */
private fun requestLegacyStorage(context: Context) {
    // If no Activity is found, the function returns without requesting anything.
    val activity = context.findActivity() ?: return
    runCatching {
        // runCatching discards any exception from the request; the result is handled only by the
        // user tapping save again.
        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9011)
    }
}
