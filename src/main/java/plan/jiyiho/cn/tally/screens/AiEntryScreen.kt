/*
 * Turns a typed sentence, a voice result, a shared screenshot or a picked photo into either a
 * ledger draft or a streamed chat reply from a local model. AiEntryScreen holds all transient UI
 * state as remembered MutableStates and passes them explicitly into the top-level helpers
 * sendText, readShot and sendPhoto. Those helpers write their results into the shared
 * AiEntrySession item list, which the LazyColumn renders row by row through AiChatRow. Each
 * generation path sets thinking before it runs and clears it afterwards, and sendText returns
 * early while thinking is set. A draft is confirmed through confirm, which writes a Transaction to
 * Store, while a follow-up chip goes through resolveAsk to patch its draft and possibly queue the
 * next question.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiWallpaper
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.produceState
import androidx.compose.foundation.Image
import plan.jiyiho.cn.tally.ui.CenterDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.widthIn
import android.content.Context
import android.Manifest
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import plan.jiyiho.cn.tally.ai.AiChatPrompts
import plan.jiyiho.cn.tally.ai.AiFollowUp
import plan.jiyiho.cn.tally.ai.AiFollowUpOption
import plan.jiyiho.cn.tally.ai.AiLedgerDigest
import plan.jiyiho.cn.tally.ai.OfflineSpeech
import plan.jiyiho.cn.tally.ui.Blob
import plan.jiyiho.cn.tally.ui.LocalMenuHost
import plan.jiyiho.cn.tally.ui.MenuGesture
import plan.jiyiho.cn.tally.ui.MenuSpec
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.pressable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ai.AiEntryDraft
import plan.jiyiho.cn.tally.ai.AiEntryOutcome
import plan.jiyiho.cn.tally.ai.AiEntryPlan
import plan.jiyiho.cn.tally.ai.AiMode
import plan.jiyiho.cn.tally.ai.AiModelStore
import plan.jiyiho.cn.tally.ai.ScreenshotBill
import plan.jiyiho.cn.tally.ai.ScreenshotText
import plan.jiyiho.cn.tally.ai.AiEntryFailure
import plan.jiyiho.cn.tally.ai.ImageSense
import plan.jiyiho.cn.tally.ai.VisionModelStore
import plan.jiyiho.cn.tally.ai.VisionReader
import plan.jiyiho.cn.tally.ui.BlobBody
import plan.jiyiho.cn.tally.ui.BlobFace
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.BlobState
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * AI 记账：说一句话（打字或语音），本地模型把它变成一张草稿，可以就地记下或打开记账页再改；
 * 缺账户、分类或商户时跟一行追问选项。顶部的模式菜单切到洞悉（依据账本摘要回答）或陪伴（闲聊）。[backdrop] 为玻璃底。
 */
@Composable
fun AiEntryScreen(nav: Nav, backdrop: LayerBackdrop?) {
    // Coroutines launched here are tied to the screen's composition; the watchdog in watched
    // deliberately runs on its own scope instead.
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    val thinking = remember { mutableStateOf(false) }
    val loadingModel = remember { mutableStateOf(false) }
    // Receives raw streamed output in entry mode; sendText and readShot reset it to empty before
    // each generation.
    val partialRaw = remember { mutableStateOf("") }
    // Receives streamed chat output in insight and companion modes; it is reset to empty just
    // before each reply starts.
    val chatRaw = remember { mutableStateOf("") }
    val confused = remember { mutableStateOf(false) }
    // Reset to false at the start of every sendText call; it is checked after generation so that a
    // stopped result is not turned into a reply or a draft.
    val stopped = remember { mutableStateOf(false) }
    // A one-off blob state, such as SAVED after confirm, that shows only when listening, thinking
    // and confused are all false.
    val flash = remember { mutableStateOf<BlobState?>(null) }
    val listening = remember { mutableStateOf(false) }
    val voicePreparing = remember { mutableStateOf(false) }
    // Keeps the running offline speech session so that the stop button and the disposer can reach
    // it.
    val offlineSession = remember { mutableStateOf<OfflineSpeech.Session?>(null) }
    // Reset to false whenever voice input starts.
    val offlineStopRequested = remember { mutableStateOf(false) }
    val speechRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val heard = remember { mutableStateOf("") }
    // The system-voice callback reads this, and a recognized sentence arriving while it is true is
    // not sent.
    val screenGone = remember { mutableStateOf(false) }
    val speechRetriedWithoutLanguage = remember { mutableStateOf(false) }
    val plusOpen = remember { mutableStateOf(false) }
    val trayOpen = remember { mutableStateOf(false) }
    val visionReading = remember { mutableStateOf(false) }
    // Seconds elapsed in the current picture read, counted by the effect keyed on visionReading.
    val shotSeconds = remember { mutableStateOf(0) }
    val shotReading = remember { mutableStateOf(false) }
    val stickersOpen = remember { mutableStateOf(false) }
    // A main-looper handler that is passed down to the generation helpers together with the
    // streaming states.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Clears the pending incoming image as well as the screen flag, so a stale uri is not read
    // again the next time the screen opens.
    val close = { nav.aiEntry = false; nav.aiEntryIncoming = null }
    BackHandler { close() }
    // Keyed on Unit, so it is set up once and its dispose runs when the screen leaves composition;
    // it receives the screenGone flag and both speech handles.
    DisposableEffect(Unit) { ScreenDisposer(screenGone, speechRecognizer, offlineSession) }
    // An image shared to the app is read once, then dropped from nav.
    val context = LocalContext.current
    // Clearing the key before reading marks the image as consumed even if the read fails. The key
    // change also restarts this effect, and the new run returns at the null check.
    LaunchedEffect(nav.aiEntryIncoming) {
        val uri = nav.aiEntryIncoming ?: return@LaunchedEffect
        nav.aiEntryIncoming = null
        readShot(context, uri, thinking, loadingModel, mainHandler, partialRaw, visionReading, shotReading)
    }
    // Warms the model on the IO dispatcher once per screen entry, and does nothing while there is
    // no model path or no ready spec.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { prewarmModel(AiModelStore.modelPath() ?: return@withContext, AiModelStore.readySpec ?: return@withContext) } }
    // Restarts whenever visionReading flips and resets the counter each time. A read that lasts
    // 3.5 seconds shows 3 before the flag drops back to false.
    LaunchedEffect(visionReading.value) {
        shotSeconds.value = 0
        while (visionReading.value) {
            delay(1000)
            shotSeconds.value += 1
        }
    }
    // The field is cleared unconditionally after the call, including when sendText returns early
    // for blank text or an ongoing generation.
    val send = {
        sendText(thinking, scope, loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw, input.value)
        input.value = ""
    }
    // 系统识别页的结果。
    val systemVoice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        listening.value = false
        // Takes the first candidate sentence; a cancelled recognition has no data and yields an
        // empty string, which is not sent.
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
        if (!screenGone.value && text.isNotBlank()) {
            sendText(thinking, scope, loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw, text)
        }
    }
    // 先用离线识别；它不可用时退回系统识别。
    val startVoice = {
        if (!thinking.value && !listening.value) {
            // Setting listening first makes the guard above ignore a second tap while the session
            // is starting.
            listening.value = true
            voicePreparing.value = false
            offlineStopRequested.value = false
            heard.value = ""
            // Each callback is an object that holds the shared states it updates. The failure
            // handler also receives the system-voice launcher and the recognizer holder, which
            // lets it fall back to them.
            offlineSession.value = OfflineSpeech.start(
                context,
                onPreparing = VoicePreparingStart(voicePreparing),
                onPartial = OfflineSessionResult(voicePreparing, heard),
                onText = OfflineSessionText(
                    screenGone, listening, voicePreparing, offlineSession, heard, thinking, scope,
                    loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw,
                ),
                onFailure = OfflineSessionFailure(
                    nav, screenGone, listening, voicePreparing, offlineSession, heard, context, thinking, systemVoice,
                    speechRecognizer, scope, loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw,
                    speechRetriedWithoutLanguage,
                ),
            )
        }
    }
    // When permission is granted the voice session starts straight away, without a second tap.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice() else nav.say("需要麦克风权限才能语音记账", ToastTone.WARNING)
    }
    // Starts voice directly if the microphone permission is already held; otherwise it asks first
    // and the launcher above continues.
    val voice = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startVoice()
        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
    val pickModel = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), AiEntryModelPicker)
    // Read from the session on every recomposition, so a switch made anywhere redraws the title,
    // hint and tools.
    val mode = AiEntrySession.mode
    // 陪伴模式的聊天壁纸：换过或恢复后按版本重新读一次。
    val wallpaperVersion = remember { mutableStateOf(0) }
    // Keyed on wallpaperVersion, so bumping the version reloads the file. The value is null when
    // no wallpaper file exists.
    val wallpaper = produceState<ImageBitmap?>(null, wallpaperVersion.value) {
        val file = AiWallpaper.file(context)
        value = if (file.exists()) loadWallpaper(file.path) else null
    }
    // The uri is null when the picker is cancelled. The version is bumped only after the pick
    // action finishes, so the reload sees the new file.
    val pickWallpaper = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            WallpaperPickAction(nav, context, uri).invoke()
            wallpaperVersion.value += 1
        }
    }
    // sendPhoto has already added a Shot bubble, so its description is sent with shown = true and
    // no extra user bubble appears.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            sendPhoto(context, uri, thinking, visionReading, shotReading) {
                sendText(thinking, scope, loadingModel, confused, stopped, chatRaw, mainHandler, partialRaw, it, shown = true)
            }
        }
    }
    // Appends the sticker and its fixed reply directly; no model is involved.
    val pickSticker = { sticker: MascotSticker ->
        stickersOpen.value = false
        AiEntrySession.add(AiChatItem.Sticker(sticker))
        AiEntrySession.add(AiChatItem.Reply(sticker.reply))
    }
    // The picked image is not read here; the uri is handed to nav.openAiEntryWithImage instead.
    val pickShot = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) nav.openAiEntryWithImage(uri)
    }
    val pickMode = ModeMenuPick(mode, confused, heard, plusOpen, trayOpen)
    val menuHost = LocalMenuHost.current
    val modeGesture = remember { MenuGesture() }
    // Updated with the title row's root bounds on every layout and used as the anchor for the mode
    // menu.
    val titleFrame = remember { mutableStateOf(Rect.Zero) }
    // Without a menu host, the title toggles the inline tray below the header instead of showing a
    // popup.
    val openModeMenu = {
        if (menuHost == null) trayOpen.value = !trayOpen.value
        else menuHost.show(
            MenuSpec(
                anchor = titleFrame.value, width = 240.dp, estimatedHeight = 220.dp,
                gesture = modeGesture, backdrop = backdrop, onPick = pickMode,
                content = { highlight, pick, _ -> AiModeMenuContent(modeGesture, AiEntrySession.mode, highlight, pick) },
            ),
        )
    }
    // The loaded wallpaper is kept in every mode but drawn only in companion mode.
    val wall = wallpaper.value.takeIf { mode == AiMode.COMPANION }
    Box(Modifier.fillMaxSize().background(s.paper)) {
    if (wall != null) Image(wall, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // Precedence is listening, then thinking, then confused, then flash, then idle. A
            // SAVED flash is therefore hidden while confused is still true from an earlier miss.
            Blob(
                when {
                    listening.value -> BlobState.LISTENING
                    thinking.value -> BlobState.THINKING
                    confused.value -> BlobState.CONFUSED
                    else -> flash.value ?: BlobState.IDLE
                },
                avatar = ChatAvatar,
            )
            Row(
                Modifier.weight(1f).onGloballyPositioned { titleFrame.value = it.boundsInRoot() }.pressable(openModeMenu),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s1),
            ) {
                Text(mode.title, color = s.ink, fontSize = Type.h2, fontWeight = FontWeight.W600)
                TallyIcon("chevron-down", color = s.inkSecondary, size = 16.dp)
            }
            // Manual entry exists only in entry mode; it closes this screen before opening the add
            // form.
            if (mode == AiMode.ENTRY) Button("手动记", { close(); nav.openAdd() }, tone = BtnTone.GHOST, height = 34.dp)
            Button("关闭", close, tone = BtnTone.GHOST, height = 34.dp)
        }
        // Inline fallback for the mode menu, drawn with no highlighted row (-1).
        if (trayOpen.value) Column(Modifier.fillMaxWidth().padding(horizontal = Space.s4)) {
            AiModeMenuContent(modeGesture, mode, -1) { pickMode(it) }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // The model card appears only while no model spec is ready.
            if (AiModelStore.readySpec == null) item(key = "model") {
                ModelCardItem(AiModelStore.state, AiModelStore.totalRamBytes(context), { AiModelStore.download(context, it) }, pickModel, context, nav)
            }
            // The example hint appears only while the conversation is empty, and it changes with
            // the mode.
            if (AiEntrySession.items.isEmpty()) item(key = "hint") {
                Muted(
                    when (mode) {
                        AiMode.ENTRY -> "直接说一句，比如「打车 30」「昨天午饭 26 微信」。"
                        AiMode.INSIGHT -> "问问这个月的账，比如「这个月钱花哪了」。"
                        AiMode.COMPANION -> mode.hint
                    },
                )
            }
            // Rows are keyed by item id so that each row keeps its own state when items are
            // inserted or dropped.
            items(AiEntrySession.items, key = { it.id }) { item -> AiChatRow(item, nav, scope, flash) }
            if (listening.value) item(key = "listening") {
                AiEntryScreenItemContent(s, voicePreparing, listening, offlineSession, offlineStopRequested, speechRecognizer, heard)
            }
            // The thinking row is drawn last, after all chat items, while a generation or picture
            // read is running.
            if (thinking.value) item(key = "thinking") {
                AiEntryScreenThinkingItem(mode, s, visionReading, shotSeconds, shotReading)
            }
        }
        // The tools depend on the mode: companion offers photo and wallpaper actions, while the
        // other modes offer screenshot entry, which first switches to entry mode.
        if (plusOpen.value) Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            if (mode == AiMode.COMPANION) {
                Button("发图片", ImageToolClick { plusOpen.value = false; pickPhoto.launch("image/*") }, tone = BtnTone.GHOST, height = 34.dp)
                Button("换壁纸", WallpaperToolClick { plusOpen.value = false; pickWallpaper.launch("image/*") }, tone = BtnTone.GHOST, height = 34.dp)
                // Shown only when a wallpaper has loaded. It deletes the file and bumps the
                // version so that produceState reloads to null.
                if (wallpaper.value != null) Button("恢复默认", ResetWallpaperToolClick {
                    plusOpen.value = false
                    AiWallpaper.file(context).delete()
                    wallpaperVersion.value += 1
                }, tone = BtnTone.GHOST, height = 34.dp)
            } else {
                Button("截图记账", { plusOpen.value = false; AiEntrySession.switchTo(AiMode.ENTRY); pickShot.launch("image/*") }, tone = BtnTone.GHOST, height = 34.dp)
            }
        }
        // Also gated on companion mode, so stickers stay hidden after a mode switch even if the
        // tray flag was left open.
        if (stickersOpen.value && mode == AiMode.COMPANION) FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Space.s3), verticalArrangement = Arrangement.spacedBy(Space.s2),
        ) { MascotSticker.entries.forEach { StickerFace(it, Modifier.pressable(StickerPickClick(pickSticker, it))) } }
        Row(
            Modifier.fillMaxWidth().padding(Space.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            Button(if (plusOpen.value) "×" else "＋", { plusOpen.value = !plusOpen.value }, tone = BtnTone.GHOST, height = 44.dp)
            if (mode == AiMode.COMPANION) BlobBody(
                BlobFace.WINK, false, Modifier.semantics(properties = StickerPackDescription).pressable({ stickersOpen.value = !stickersOpen.value }), 34.dp,
            )
            Input(input.value, { input.value = it }, Modifier.weight(1f), placeholder = if (mode == AiMode.ENTRY) "说一笔账…" else "问点什么…", onEnter = { send() })
            // Button precedence: stop while thinking, a voice toggle while the field is blank, and
            // send otherwise.
            when {
                thinking.value -> Button("停", AiEntryScreenStopAction(stopped), tone = BtnTone.GHOST, height = 44.dp)
                input.value.isBlank() -> Button(
                    if (listening.value) "停" else "语音",
                    {
                        if (listening.value) stopListening(listening, voicePreparing, offlineSession, offlineStopRequested, speechRecognizer)
                        else voice()
                    },
                    tone = BtnTone.GHOST, height = 44.dp,
                )
                else -> Button("发送", { send() }, height = 44.dp)
            }
        }
    }
    }
}

@Composable
private fun AiChatRow(item: AiChatItem, nav: Nav, scope: CoroutineScope, flash: MutableState<BlobState?>) {
    // Item kinds not listed below render nothing.
    when (item) {
        is AiChatItem.User -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(
                item.text,
                Modifier.clip(RoundedCornerShape(Radius.md)).background(s.violetBg).padding(horizontal = Space.s3, vertical = Space.s2),
                color = s.ink, fontSize = Type.body,
            )
        }
        is AiChatItem.Reply -> if (item.text.isNotBlank()) Bubble { Text(item.text, color = s.ink, fontSize = Type.body) }
        is AiChatItem.Note -> Muted(item.text)
        is AiChatItem.Ask -> Column(verticalArrangement = Arrangement.spacedBy(Space.s1)) {
            Text(item.question.text, color = s.ink, fontSize = Type.body)
            // Finds the draft this question belongs to among the current items; if that draft is
            // no longer present, no chips are shown.
            val owner = AiEntrySession.items.firstOrNull { it is AiChatItem.Draft && it.id == item.draftId } as? AiChatItem.Draft
            // The chips disappear once the question has been answered or its draft confirmed.
            if (!item.answered && owner != null && !owner.confirmed) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    FollowUpChips(item.question, ResolveAskAction(owner, item))
                }
            }
        }
        is AiChatItem.Draft -> Card {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                val d = item.draft
                // The amount is shown in the default currency, and income uses the positive
                // colour.
                Text(
                    Privacy.amount(d.amountMinor, Store.settings.default_currency),
                    color = if (d.type == "income") s.positive else s.ink, fontSize = Type.h2, fontWeight = FontWeight.W600,
                )
                // Joins only the non-blank parts; for example, category "Food", merchant "" and
                // note "lunch" give "Food · lunch".
                Muted(listOf(d.categoryPath, d.merchant, d.note).filter { it.isNotBlank() }.joinToString(" · "))
                if (item.confirmed) Text("已记下", color = s.positive, fontSize = Type.sm)
                else Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Button("记下", ConfirmDraftAction(item, nav, scope, flash), Modifier.weight(1f), height = 38.dp)
                    // Leaves the chat and opens the draft in the full editor.
                    Button("改一改", { nav.aiEntry = false; nav.openAiDraft(d) }, tone = BtnTone.GHOST, height = 38.dp)
                }
            }
        }
        is AiChatItem.Shot -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { ShotBubble(item) }
        is AiChatItem.Sticker -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { StickerFace(item.sticker) }
        else -> Unit
    }
}

/** 截图气泡：缩略图，点开看大图。 */
@Composable
private fun ShotBubble(item: AiChatItem.Shot) {
    val context = LocalContext.current
    // Falls back to a generic label when the shot has no description.
    val label = item.description.ifBlank { "一张截图" }
    val open = remember { mutableStateOf(false) }
    // The thumbnail is loaded once per uri; until it arrives, or if it fails, the label is shown
    // as text instead.
    val thumb = produceState(ShotImage(null), item.uri) { value = ShotThumbLoader(context, item.uri)() }.value.bitmap
    // The large image is loaded only after the bubble is tapped, because open is a key and the
    // producer does nothing while it is false.
    val big = produceState(ShotImage(null), item.uri, open.value) { if (open.value) value = ShotViewerLoader(context, item.uri)() }.value.bitmap
    if (thumb == null) Muted(label)
    else Image(thumb, label, Modifier.widthIn(max = 160.dp).clip(RoundedCornerShape(Radius.md)).clickable { open.value = true })
    // The dialog draws the large image only once it has loaded.
    CenterDialog(open.value, label, onDismiss = { open.value = false }) { big?.let { Image(it, null, Modifier.fillMaxWidth()) } }
}

/** 表情包：点点的一张脸配一行字。 */
@Composable
private fun StickerFace(sticker: MascotSticker, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        BlobBody(sticker.face, false, Modifier, 48.dp)
        Muted(sticker.label)
    }
}

/** 点选追问选项：把答案写进所属草稿（选「跳过」类的空值则不再问这一项），再看还缺什么。 */
internal fun resolveAsk(pending: PendingAsk, option: AiFollowUpOption) {
    // The steps run in order: mark the question answered, echo the chosen label as a user bubble,
    // patch the draft, record any skip, replace the draft, then ask about whatever is still
    // missing.
    val card = pending.draft
    val field = pending.ask.question.field
    AiEntrySession.answerAsk(pending.ask.id)
    AiEntrySession.add(AiChatItem.User(option.label))
    val updated = AiFollowUp.apply(card.draft, field, option.value, Store.categories, Store.accounts)
    // A null option value means "skip", so the field is added to the skipped set and question will
    // not ask about it again.
    val skipped = if (option.value == null) card.skipped + field else card.skipped
    AiEntrySession.replaceDraft(card.id, updated, skipped)
    AiFollowUp.question(updated, Store.categories, Store.accounts, skipped)
        ?.let { AiEntrySession.add(AiChatItem.Ask(card.id, it)) }
}

/**
 * 把一句话交给本地模型。记账模式下结果作为草稿卡片接进对话（缺的字段跟一条追问），没听懂时留一条说明；
 * 洞悉和陪伴模式下流式写一条回复；[shown] 时这句话已由图片气泡代表，不再加一条用户气泡。
 */
internal fun sendText(
    thinking: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingModel: MutableState<Boolean>,
    confused: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    chatRaw: MutableState<String>,
    mainHandler: Handler,
    partialRaw: MutableState<String>,
    text: String,
    shown: Boolean = false,
) {
    // Input is trimmed first, so "  " counts as empty; the call also returns when a generation is
    // already running.
    val said = text.trim()
    if (said.isEmpty() || thinking.value) return
    val mode = AiEntrySession.mode
    confused.value = false
    stopped.value = false
    val spec = AiModelStore.readySpec
    val path = AiModelStore.modelPath()
    if (mode != AiMode.ENTRY) {
        // History is captured before the new sentence is added, so the sentence is passed
        // separately as said and is not duplicated in the prompt.
        val history = AiEntrySession.history(mode)
        if (!shown) AiEntrySession.add(AiChatItem.User(said))
        if (spec == null || path == null) {
            AiEntrySession.add(AiChatItem.Note("还没有可用的本地模型，先在设置的 AI 页下载一个。"))
            return
        }
        // A single timestamp feeds both the digest and the headline, so both describe the same
        // moment.
        val now = System.currentTimeMillis()
        val currency = Store.settings.default_currency
        val system: String
        val headline: String
        if (mode == AiMode.INSIGHT) {
            val digest = AiLedgerDigest.build(
                Store.transactions, Store.categories, Store.accounts, currency, Store.settings.monthly_budget_minor, now,
            )
            system = AiChatPrompts.insightSystem(digest, now)
            headline = AiLedgerDigest.headline(Store.transactions, Store.accounts, currency, now)
        } else {
            system = AiChatPrompts.companionSystem(now)
            headline = ""
        }
        thinking.value = true
        chatRaw.value = ""
        // The reply item is created before streaming starts, and its id lets an empty result be
        // dropped afterwards.
        val replyId = AiEntrySession.startReply(mode)
        scope.launch {
            val stalled = AtomicBoolean()
            val raw = watched(stalled, ::runWatchdog) {
                generateChatRaw(
                    spec, system, history, said, mode, path, AiChatPrompts.MAX_TOKENS,
                    loadingModel, mainHandler, replyId, chatRaw, headline,
                )
            }
            // thinking is cleared before the result checks, so the input unlocks even when the
            // outcome is a note.
            thinking.value = false
            // A stopped chat keeps whatever has already streamed into the reply and adds no note.
            if (stopped.value) return@launch
            if (stalled.get()) AiEntrySession.addIn(mode, AiChatItem.Note(TOO_LONG))
            else if (raw == null || AiChatPrompts.cleanReply(raw).isBlank()) {
                AiEntrySession.dropItem(mode, replyId)
                confused.value = true
                AiEntrySession.addIn(mode, AiChatItem.Note("这次没想出回答，换个说法试试。"))
            }
        }
        return
    }
    // In entry mode the user bubble is always added, before the model checks.
    AiEntrySession.add(AiChatItem.User(said))
    if (spec == null || path == null) {
        AiEntrySession.add(AiChatItem.Note("还没有可用的本地模型，先在设置的 AI 页下载一个，或者改用手动记账。"))
        return
    }
    // Archived accounts are left out of the plan; a null plan means there is no usable category.
    val plan = AiEntryPlan.build(Store.categories, Store.accounts.filterNot { it.archived })
    if (plan == null) {
        AiEntrySession.add(AiChatItem.Note("还没有可用的收支分类，先去设置里建一个。"))
        return
    }
    thinking.value = true
    partialRaw.value = ""
    scope.launch {
        // The last draft is passed as context unless the sentence reads as a new entry, which lets
        // a follow-up sentence amend the previous draft.
        val previous = AiEntrySession.lastDraft.takeUnless { AiEntryPlan.isNewEntry(said) }
        val stalled = AtomicBoolean()
        val raw = watched(stalled, ::aiEntryWatchdog) {
            generateRaw(path, spec, plan, AiEntryPlan.userPrompt(said, previous), loadingModel, mainHandler, partialRaw)
        }
        thinking.value = false
        if (stopped.value) {
            AiEntrySession.add(AiChatItem.Note("已停下。"))
            return@launch
        }
        // A stalled run becomes a TIMEOUT failure, a null raw result gives a null outcome, and
        // anything else is interpreted against the plan.
        val outcome = if (stalled.get()) AiEntryOutcome.Failed(AiEntryFailure.TIMEOUT) else raw?.let {
            plan.interpret(
                it, Store.settings.default_currency, System.currentTimeMillis(), AutoEntry.defaultAccountId,
                userText = said, previous = previous,
            )
        }
        // Only a Draft outcome is remembered and shown, with an optional follow-up question; every
        // other outcome, including null, sets confused and leaves a note.
        if (outcome is AiEntryOutcome.Draft) {
            AiEntrySession.remember(outcome.draft)
            AiEntrySession.addDraft(outcome.draft, AiFollowUp.question(outcome.draft, Store.categories, Store.accounts))
        } else {
            confused.value = true
            AiEntrySession.add(missNote(outcome, "没听懂这句，换个说法试试，比如「午饭 32」。"))
        }
    }
}

/** 截图记账：复制图片、读出文字（看图模型就绪时先问它），再交给模型按截图的提示词生成草稿。 */
internal suspend fun readShot(
    context: Context,
    source: Uri,
    thinking: MutableState<Boolean>,
    loadingModel: MutableState<Boolean>,
    mainHandler: Handler,
    partialRaw: MutableState<String>,
    visionReading: MutableState<Boolean>,
    shotReading: MutableState<Boolean>,
) {
    // Switches to entry mode first, so the shot and its draft land in the entry conversation.
    AiEntrySession.switchTo(AiMode.ENTRY)
    // Any exception while copying the image counts as unreadable.
    val uri = runCatching { aiEntryReadShot(context, source) }.getOrNull()
    if (uri == null) {
        AiEntrySession.add(AiChatItem.Note("读不到这张图。"))
        return
    }
    AiEntrySession.add(AiChatItem.Shot(uri))
    val spec = AiModelStore.readySpec
    val path = AiModelStore.modelPath()
    val plan = AiEntryPlan.build(Store.categories, Store.accounts.filterNot { it.archived }, fromShot = true)
    if (spec == null || path == null || plan == null) {
        AiEntrySession.add(AiChatItem.Note("还没有可用的本地模型或分类，截图暂时读不了。"))
        return
    }
    thinking.value = true
    partialRaw.value = ""
    // The vision model is tried first and on-device text reading second; if both fail, the text is
    // an empty string.
    val text = readingPicture(visionReading, shotReading) {
        runCatching { VisionReader.read(context, uri, AiMode.ENTRY) }.getOrNull()?.text
            ?: runCatching { ScreenshotText.readSoft(context, uri) }.getOrDefault("")
    }
    // Facts parsed from the text and a digest of it both go into the screenshot prompt.
    val facts = ScreenshotBill.read(text)
    val stalled = AtomicBoolean()
    val raw = watched(stalled, ::aiEntryWatchdog) {
        generateRaw(path, spec, plan, AiEntryPlan.shotUserPrompt(ScreenshotBill.digest(text), facts), loadingModel, mainHandler, partialRaw)
    }
    thinking.value = false
    // Same outcome rules as sendText, but interpretation also receives the read text as evidence
    // and the parsed facts.
    val outcome = if (stalled.get()) AiEntryOutcome.Failed(AiEntryFailure.TIMEOUT) else raw?.let {
        plan.interpret(it, Store.settings.default_currency, System.currentTimeMillis(), AutoEntry.defaultAccountId, evidence = text, facts = facts)
    }
    if (outcome is AiEntryOutcome.Draft) {
        AiEntrySession.remember(outcome.draft)
        AiEntrySession.addDraft(outcome.draft, AiFollowUp.question(outcome.draft, Store.categories, Store.accounts))
    } else {
        AiEntrySession.add(missNote(outcome, "这张图里没读出一笔账。"))
    }
}

/**
 * 陪伴模式发图：图片气泡先上屏，看图模型就绪时由它看，否则认标签和上面的字；描述记到气泡上，
 * 再像一句话那样交给 [reply]。读不出的图只留一条说明。
 */
internal suspend fun sendPhoto(
    context: Context,
    source: Uri,
    thinking: MutableState<Boolean>,
    visionReading: MutableState<Boolean>,
    shotReading: MutableState<Boolean>,
    reply: (String) -> Unit,
) {
    // The copy must succeed before anything else happens; on failure only a note is added.
    val uri = runCatching { aiEntryReadShot(context, source) }.getOrNull()
    if (uri == null) {
        AiEntrySession.add(AiChatItem.Note("读不到这张图。"))
        return
    }
    val shot = AiChatItem.Shot(uri)
    // The Shot bubble is added before reading, so the picture is visible while the thinking row
    // runs.
    AiEntrySession.add(shot)
    thinking.value = true
    val outcome = readingPicture(visionReading, shotReading) {
        // A vision result is wrapped as Ready; when vision fails or returns null, ImageSense reads
        // the image instead.
        runCatching { VisionReader.read(context, uri, AiMode.COMPANION) }.getOrNull()?.let { ImageSense.Outcome.Ready(it) }
            ?: ImageSense.read(context, uri)
    }
    thinking.value = false
    if (outcome is ImageSense.Outcome.Failed) {
        AiEntrySession.add(AiChatItem.Note(outcome.message))
        return
    }
    val description = (outcome as ImageSense.Outcome.Ready).seen.description
    // The description is attached to the shot in the companion conversation before the reply is
    // requested.
    AiEntrySession.describeShot(AiMode.COMPANION, shot.id, description)
    // For example, the description "a cat" is sent as "（我发了一张图片：a cat）"; a blank description sends
    // the plain variant.
    reply(if (description.isBlank()) "（我发了一张图片）" else "（我发了一张图片：$description）")
}

/** 读图期间思考气泡显示 [VisionStatusText]；看图模型就绪时标明由它在读。 */
private suspend fun <T> readingPicture(visionReading: MutableState<Boolean>, shotReading: MutableState<Boolean>, read: suspend () -> T): T {
    // Both flags are set before the read and cleared in finally, so the thinking row and the
    // seconds counter stop even when the read throws.
    shotReading.value = true
    visionReading.value = VisionModelStore.ready
    try {
        return read()
    } finally {
        visionReading.value = false
        shotReading.value = false
    }
}

/**
 * 生成时放一只看门狗：[watchdog] 到时限就停下引擎并记进 [stalled]。出错时返回 null。
 * 看门狗不挂在调用方的作用域下：调用方被取消（如分享图片的 effect 清掉自己的 key）时生成照旧跑完，狗也照旧看着。
 */
private suspend fun <T> watched(stalled: AtomicBoolean, watchdog: suspend (AtomicBoolean) -> Unit, run: suspend () -> T): T? {
    // Launched on a fresh scope and cancelled in finally, so the dog stops as soon as run returns
    // or throws.
    val dog = CoroutineScope(Dispatchers.Default).launch { watchdog(stalled) }
    return try {
        // runCatching turns any throwable from run, including cancellation, into null.
        runCatching { run() }.getOrNull()
    } finally {
        dog.cancel()
    }
}

/** 生成超时的说明。 */
private const val TOO_LONG = "想得太久了，已经停下。再试一次吧。"

/** 没成草稿时的说明：超时的说想太久，其余说 [otherwise]。 */
private fun missNote(outcome: AiEntryOutcome?, otherwise: String) =
    AiChatItem.Note(if ((outcome as? AiEntryOutcome.Failed)?.reason == AiEntryFailure.TIMEOUT) TOO_LONG else otherwise)

/** 就地记下一张草稿；没有账户时改去记账页补全。 */
internal fun confirm(nav: Nav, scope: CoroutineScope, flash: MutableState<BlobState?>, draft: AiEntryDraft) {
    // Falls back to the first non-archived account; if there is none, the draft opens in the
    // editor instead of being saved.
    val accountId = draft.accountId ?: Store.accounts.firstOrNull { !it.archived }?.id
    if (accountId == null) {
        nav.aiEntry = false
        nav.openAiDraft(draft)
        return
    }
    scope.launch {
        val now = System.currentTimeMillis()
        // Saved as a confirmed non-transfer entry with no tags; created_at and updated_at share
        // one timestamp and a new id comes from Store.
        val txn = Transaction(
            id = Store.newId(), type = draft.type, amount_minor = draft.amountMinor, occurred_at = draft.occurredAt,
            category_id = draft.categoryId, account_id = accountId, from_account_id = null, to_account_id = null,
            merchant = draft.merchant, note = draft.note, tag_ids = emptyList(), transfer_group_id = null,
            request_id = null, status = "confirmed", created_at = now, updated_at = now, deleted_at = null,
        )
        // Only Mutation.Failed counts as an error; any other result marks the draft confirmed with
        // the new transaction id and flashes SAVED.
        when (val result = Store.addTransaction(txn)) {
            is Mutation.Failed -> {
                flash.value = BlobState.CONFUSED
                nav.say(result.message, ToastTone.DANGER)
            }
            else -> {
                AiEntrySession.markConfirmed(draft, txn.id)
                flash.value = BlobState.SAVED
                nav.say("已记下", ToastTone.SUCCESS)
            }
        }
    }
}

/** 对话里 blob 头像的边长。 */
internal val ChatAvatar = 32.dp

/** AI 一侧的对话气泡。 */
@Composable
internal fun Bubble(content: @Composable () -> Unit) {
    // Rounded surface background with padding; content is drawn unchanged inside it.
    Box(Modifier.clip(RoundedCornerShape(Radius.md)).background(s.surface).padding(horizontal = Space.s3, vertical = Space.s2)) {
        content()
    }
}
