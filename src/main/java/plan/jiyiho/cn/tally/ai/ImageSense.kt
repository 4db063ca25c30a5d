package plan.jiyiho.cn.tally.ai

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The screenshot reader’s little sibling — it looks at an *ordinary* photograph (a dish, a room, the
 * garden, a friend), not just at a screenshot, and tells you what it sees.
 *
 * What it says are real **labels the on-device model actually recognised**, with low-confidence guesses
 * dropped and no invented caption. The pipeline is ML Kit’s on-device Image Labeling, with the labels
 * mapped to Chinese words, plus any words read off the photo itself.
 */
object ImageSense {

    data class Seen(
        val labels: List<String>,    // the words the model saw, low-confidence dropped
        val text: String,            // any words read off the picture (raw)
        val caption: String,         // the archive caption, e.g. 看起来像是猫、花
        val description: String,    // a short honest sentence to hold in memory
    )

    sealed interface Outcome {
        data class Ready(val seen: Seen) : Outcome
        data class Failed(val message: String) : Outcome
    }

    /**
     * Built once on first use. Labels under 0.55 confidence never reach the listeners.
     */
    private val labeler by lazy {
        ImageLabeling.getClient(
            ImageLabelerOptions.Builder().setConfidenceThreshold(0.55f).build()
        )
    }

    /** What this photo is — labels + any words on it. */
    suspend fun read(context: Context, uri: Uri): Outcome = withContext(Dispatchers.IO) {
        // Only an unreadable uri fails the whole read. Labelling and text errors still produce
        // Ready, possibly with empty fields.
        val image = try {
            InputImage.fromFilePath(context, uri)
        } catch (_: Exception) {
            return@withContext Outcome.Failed("这张图片读不出来，换一张试试")
        }
        val labels = label(image)
        val text = ScreenshotText.readSoft(context, uri)
        Outcome.Ready(Seen(labels, text, caption(labels, text), describe(labels, text)))
    }

    /** Up to three known labels as Chinese words; an empty list if labelling fails. */
    private suspend fun label(image: InputImage): List<String> = suspendCancellableCoroutine { cont ->
        labeler.process(image)
            .addOnSuccessListener { found ->
                val zh = LinkedHashSet<String>()
                // Unmapped labels are skipped and don't count toward the cap. The set drops
                // repeats such as "person" and "people" both becoming 人, so the result is up to
                // three distinct words in the model's order.
                for (l in found) {
                    if (zh.size >= 3) break
                    zhLabel(l.text)?.let { zh.add(it) }
                }
                // The continuation is resumed exactly once, by this or by the failure listener. A
                // labelling error gives an empty list rather than a Failed outcome.
                cont.resume(zh.toList())
            }
            .addOnFailureListener { cont.resume(emptyList()) }
    }

    /**
     * Measured in characters after whitespace is collapsed. Used by both caption and describe.
     */
    private const val TEXT_RICH = 8

    /** One gentle line for the archive — real labels only, nothing invented. */
    fun caption(labels: List<String>, text: String): String {
        // Whitespace runs collapse to one space before counting, so "  共 计 ¥12 " becomes "共 计
        // ¥12", which is 7 characters and not rich.
        val rich = text.replace(Regex("\\s+"), " ").trim().length >= TEXT_RICH
        return when {
            // 截图 appears only when the model returned "screenshot". This branch must stay ahead of
            // the plain rich branch.
            rich && labels.contains("截图") -> "截图 · 已读到文字"
            rich -> "带文字的图片 · 已读到文字"
            // The caption names at most two labels, while describe lists all of them.
            labels.isNotEmpty() -> "看起来像是" + labels.take(2).joinToString("、")
            else -> ""
        }
    }

    /** One short, honest line for the memory — built only from words the model actually saw. */
    fun describe(labels: List<String>, text: String): String {
        val flat = text.replace(Regex("\\s+"), " ").trim()
        return when {
            flat.length >= TEXT_RICH -> buildString {
                append("一张带文字的图片")
                if (labels.isNotEmpty()) append("，画面里像是").append(labels.joinToString("、"))
                // At most 80 characters of text. The ellipsis is added only when something was
                // cut.
                append("。上面的文字是：").append(flat.take(80))
                if (flat.length > 80) append('…')
            }
            // With no rich text and no labels, both describe and caption return "".
            labels.isNotEmpty() -> "看起来像是" + labels.joinToString("、") + "。"
            else -> ""
        }
    }

    /** ML Kit’s English label → an honest Chinese word (unknown ones are simply not shown, never guessed). */
    private fun zhLabel(raw: String): String? = LABELS[raw.lowercase()]

    /**
     * Keys must be lowercase because zhLabel lowercases before looking up. Several keys share a
     * word, and label() removes those repeats.
     */
    private val LABELS = mapOf(
        // people
        "person" to "人", "people" to "人", "man" to "男人", "woman" to "女人", "child" to "小孩",
        "baby" to "宝宝", "face" to "脸", "selfie" to "自拍", "smile" to "笑脸", "human body" to "人",
        "portrait" to "人物照",
        // nature
        "animal" to "动物", "pet" to "宠物", "cat" to "猫", "dog" to "狗", "bird" to "鸟", "fish" to "鱼",
        "insect" to "昆虫", "flower" to "花", "plant" to "绿植", "tree" to "树", "garden" to "花园",
        "leaf" to "叶子", "sky" to "天空", "cloud" to "云", "sea" to "海", "beach" to "沙滩",
        "mountain" to "山", "sunset" to "夕阳", "landscape" to "风景", "nature" to "自然", "grass" to "草地",
        "snow" to "雪", "rain" to "雨",
        // food
        "food" to "食物", "dish" to "一道菜", "meal" to "一餐", "cuisine" to "菜", "fast food" to "快餐",
        "snack" to "零食", "dessert" to "甜点", "cake" to "蛋糕", "bread" to "面包", "noodle" to "面",
        "rice" to "米饭", "pizza" to "披萨", "hamburger" to "汉堡", "sushi" to "寿司", "fruit" to "水果",
        "vegetable" to "蔬菜", "coffee" to "咖啡", "drink" to "饮料", "tea" to "茶", "bubble tea" to "奶茶",
        "beer" to "啤酒", "wine" to "酒", "bottle" to "瓶子", "cup" to "杯子", "tableware" to "餐具",
        "kitchen" to "厨房",
        // places & things
        "room" to "房间", "living room" to "客厅", "bedroom" to "卧室", "bathroom" to "浴室",
        "furniture" to "家具", "sofa" to "沙发", "bed" to "床", "table" to "桌子", "chair" to "椅子",
        "desk" to "书桌", "window" to "窗户", "door" to "门", "wall" to "墙", "floor" to "地板",
        "ceiling" to "天花板", "lamp" to "灯", "mirror" to "镜子", "clock" to "时钟",
        "house" to "房子", "building" to "建筑", "street" to "街道", "car" to "汽车", "bicycle" to "自行车",
        "motorcycle" to "摩托车", "train" to "火车", "airplane" to "飞机", "bus" to "公交车",
        // objects
        "clothing" to "衣服", "shoe" to "鞋", "bag" to "包", "handbag" to "包", "watch" to "手表",
        "jewelry" to "首饰", "toy" to "玩具", "doll" to "玩偶", "book" to "书", "bookshelf" to "书架",
        "magazine" to "杂志", "laptop" to "笔记本电脑", "computer" to "电脑", "telephone" to "手机",
        "mobile phone" to "手机", "smartphone" to "手机", "television" to "电视", "screen" to "屏幕",
        "keyboard" to "键盘", "headphones" to "耳机", "camera" to "相机", "game" to "游戏",
        "sport" to "运动", "music" to "音乐", "concert" to "演出", "shopping" to "购物",
        "supermarket" to "超市", "money" to "钱", "banknote" to "纸币", "coin" to "硬币",
        "credit card" to "银行卡", "ticket" to "票据", "receipt" to "小票", "invoice" to "账单",
        "menu" to "菜单",
        // documents & screens
        "paper" to "纸", "document" to "文件", "text" to "文字", "handwriting" to "手写字",
        "signature" to "签名", "font" to "文字", "screenshot" to "截图", "chart" to "图表",
        "graph" to "图表", "map" to "地图", "calendar" to "日历", "clock face" to "钟面",
        // art
        "art" to "画", "drawing" to "画", "painting" to "绘画", "illustration" to "插画",
        "cartoon" to "卡通", "poster" to "海报", "logo" to "标志", "flag" to "旗", "pattern" to "图案",
        // generic
        "photograph" to "照片", "product" to "物品",
    )
}
