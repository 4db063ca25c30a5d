/*
 * Hosts the app's single Compose shell and owns the app-lock state it displays. onCreate
 * initializes the shared singletons, picks the first tab and routes a shared image or bill, then
 * sets the content. A background coroutine scope routes its uncaught failures to the Nav as a
 * failure notice. Leaving the app in onStop locks it. requestUnlock then opens a biometric prompt
 * or the system credential screen, and either path ends in unlockApp or a hint. onNewIntent
 * repeats the share routing for intents that arrive while the activity is running.
 */
package plan.jiyiho.cn.tally

import android.app.KeyguardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Parcelable
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.ai.AiModelStore
import plan.jiyiho.cn.tally.ai.LlamaBridge
import plan.jiyiho.cn.tally.ai.SpeechModelStore
import plan.jiyiho.cn.tally.ai.VisionModelStore
import plan.jiyiho.cn.tally.analytics.TallyAnalytics
import plan.jiyiho.cn.tally.core.AppLanguage
import plan.jiyiho.cn.tally.core.EntryModeSetting
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.InstallmentReminderSetting
import plan.jiyiho.cn.tally.core.MonthlySummaryPref
import plan.jiyiho.cn.tally.core.SettingsSearchHistory
import plan.jiyiho.cn.tally.core.ShareCardStylePref
import plan.jiyiho.cn.tally.core.StartPage
import plan.jiyiho.cn.tally.data.ApkUpdate
import plan.jiyiho.cn.tally.data.AppLock
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.data.Update
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.notify.AutoLog
import plan.jiyiho.cn.tally.notify.AutoSampleUploader
import plan.jiyiho.cn.tally.notify.RemoteRules
import plan.jiyiho.cn.tally.ui.GlassMode
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.theme.TallyTheme
import plan.jiyiho.cn.tally.ui.theme.isDarkTheme

class MainActivity : ComponentActivity() {

    /**
     * Navigation state handed to Shell; lifecycle callbacks and incoming intents drive it
     * directly, such as switching tabs, closing overlays and opening import screens.
     */
    private val nav = Nav()
    // Uncaught failures from the shell scope's coroutines are reported through
    // the nav instead of crashing the process.
    private val shellFailure = CoroutineExceptionHandler { _, throwable ->
        runOnUiThread {
            // The handler can run on the thread where the failure surfaced, so the report is
            // posted to the UI thread before it touches nav.
            nav.onFailure {
                NotifyResult(
                    false,
                    throwable.rootCauseMessage(
                        "App startup failed",
                        parseItemError = false,
                        itemName = "",
                    ),
                )
            }
        }
    }
    /**
     * SupervisorJob keeps one failed launch, such as an update check, from cancelling the scope's
     * other coroutines. Main.immediate starts work without a redispatch when already on the main
     * thread.
     */
    private val shellScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + shellFailure)

    /**
     * Compose state read in setContent, so every change recomposes Shell between the lock screen
     * and the app.
     */
    private val locked = mutableStateOf(false)
    // Set while a system unlock prompt is open, so requestUnlock does not start
    // a second one.
    private val lockBusy = mutableStateOf(false)
    /**
     * Message shown on the lock screen after a failed or unavailable unlock; null means no hint.
     */
    private val lockHint = mutableStateOf<String?>(null)

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the Activity Result API requires. Whatever the result, it clears lockBusy so the user
     * can try again.
     */
    private val credentialLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        lockBusy.value = false
        if (result.resultCode == RESULT_OK) unlockApp() else lockHint.value = null
    }

    /**
     * Disables the lock instead of locking when the device no longer has a usable lock screen, so
     * the user cannot end up locked out with no way to authenticate.
     */
    private fun lockApp() {
        if (!AppLock.enabled) {
            locked.value = false
            return
        }
        if (!AppLock.canUse(this)) {
            AppLock.setEnabled(applicationContext, false)
            locked.value = false
            return
        }
        // Clearing the shared session flag also makes a recreated activity start locked, because
        // onCreate derives locked from it.
        AppLock.sessionUnlocked = false
        locked.value = true
        lockHint.value = null
    }

    /**
     * Setting the shared session flag keeps later activity instances unlocked until the next
     * lockApp.
     */
    private fun unlockApp() {
        AppLock.sessionUnlocked = true
        lockBusy.value = false
        lockHint.value = null
        locked.value = false
    }

    private fun requestUnlock() {
        // Ignored when already unlocked or while a prompt is open, so repeated taps do not stack
        // system dialogs.
        if (!locked.value || lockBusy.value) return
        if (!AppLock.enabled) {
            unlockApp()
            return
        }
        if (!AppLock.canUse(this)) {
            lockHint.value = "系统没有设置锁屏，应用锁无法使用。"
            return
        }
        lockBusy.value = true
        lockHint.value = null
        // BiometricPrompt exists only from API 28 (P); older devices go straight to the credential
        // confirm screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            authenticateWithBiometric()
        } else {
            launchDeviceCredential()
        }
    }

    /**
     * Suppresses the deprecation of setDeviceCredentialAllowed, which is used only on API 29.
     */
    @Suppress("DEPRECATION")
    private fun authenticateWithBiometric() {
        val executor = ContextCompat.getMainExecutor(this)
        val builder = BiometricPrompt.Builder(this)
            .setTitle(I18n.translate("解锁 Tally"))
            .setSubtitle(I18n.translate("使用指纹、面容或锁屏密码"))
        when {
            // On API 30+ weak biometrics and the device PIN, pattern or password are offered in
            // one prompt.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                builder.setDeviceCredentialAllowed(true)
            }
            else -> {
                // On API 28 the prompt needs a negative button when device credentials are not
                // allowed, so that button opens the credential screen instead.
                builder.setNegativeButton(
                    I18n.translate("使用锁屏密码"),
                    executor,
                ) { _, _ -> launchDeviceCredential() }
            }
        }
        // If build rejects the configuration, the credential screen is used instead, and lockBusy
        // stays set until that flow reports back.
        val prompt = try {
            builder.build()
        } catch (_: Exception) {
            launchDeviceCredential()
            return
        }
        try {
            prompt.authenticate(
                CancellationSignal(),
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        unlockApp()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        when (errorCode) {
                            // A cancel only frees the prompt, with no hint, so the lock screen
                            // looks as it did before the attempt.
                            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> {
                                lockBusy.value = false
                                lockHint.value = null
                            }
                            // Missing or unusable biometrics and lockouts fall back to the
                            // credential screen; lockBusy stays true because that flow clears it
                            // in credentialLauncher.
                            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT,
                            BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                            BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
                            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> {
                                launchDeviceCredential()
                            }
                            else -> {
                                lockBusy.value = false
                                // Uses the system's error text, or a generic retry message when
                                // the text is blank.
                                lockHint.value = errString.toString().ifBlank {
                                    "解锁没有完成，请重试。"
                                }
                            }
                        }
                    }
                },
            )
        } catch (error: Exception) {
            // Fall back to KeyguardManager's device-credential confirm intent.
            launchDeviceCredential()
        }
    }

    private fun launchDeviceCredential() {
        val manager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A null intent covers a missing KeyguardManager; the system also returns null when no
        // secure lock screen is set.
        val intent = manager?.createConfirmDeviceCredentialIntent(
            I18n.translate("解锁 Tally"),
            I18n.translate("验证后查看账本"),
        )
        if (intent == null) {
            lockBusy.value = false
            lockHint.value = "系统没有设置锁屏密码，应用锁无法使用。"
            return
        }
        try {
            // The outcome arrives in credentialLauncher's callback, which clears lockBusy and
            // unlocks on RESULT_OK.
            credentialLauncher.launch(intent)
        } catch (_: Exception) {
            lockBusy.value = false
            lockHint.value = "系统验证打不开，请稍后重试。"
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers the lock screen being removed while the app was in the background: the lock is
        // turned off and the user gets a 5-second danger toast rather than a lock they cannot
        // open.
        if (AppLock.enabled && !AppLock.canUse(this)) {
            AppLock.setEnabled(applicationContext, false)
            locked.value = false
            lockHint.value = null
            nav.say(
                "系统锁屏已关闭，应用锁已自动关闭",
                ToastTone.DANGER,
                durationMs = 5000,
            )
        }
        AutoEntry.maybeRebind(this)
        AutoEntry.ensureKeepAlive(this)
        ApkUpdate.onResume(this)
        // Both checks run in shellScope, so a thrown exception reaches shellFailure instead of
        // crashing the activity.
        shellScope.launch { Update.checkOnForeground(applicationContext) }
        shellScope.launch { RemoteRules.refreshIfStale(applicationContext) }
        AutoSampleUploader.flush(applicationContext)
        TallyAnalytics.resume(this, TallyAnalytics.pageKey(nav.tab))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this delivery, not the launch
        // intent.
        setIntent(intent)
        // The image check runs first: an image sent with ACTION_SEND opens AI entry, while any
        // other sent or viewed file falls through to bill import.
        val sharedImage = sharedImageUri(intent)
        if (sharedImage != null) {
            nav.close()
            nav.openAiEntryWithImage(sharedImage)
            return
        }
        val sharedBill = sharedBillUri(intent)
        if (sharedBill != null) {
            nav.close()
            nav.openBillImport(sharedBill)
            return
        }
        // The auto-entry extra returns to the home tab and refreshes AutoEntry; it is reached only
        // when no shared file was found.
        if (intent.getBooleanExtra("tally.auto_entry.open", false)) {
            nav.close()
            nav.go(Nav.Tab.HOME)
            AutoEntry.refresh(this)
        }
    }

    private fun sharedImageUri(intent: Intent?): Uri? {
        if (intent == null || intent.action != Intent.ACTION_SEND) return null
        // Reads EXTRA_STREAM first and falls back to the first clip-data item; either way only one
        // item is taken.
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            ?: (intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri)
            ?: return null
        // Only content: and file: URIs pass; any other scheme is ignored.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT && uri.scheme != ContentResolver.SCHEME_FILE) return null
        val mime = intent.type.orEmpty()
        val mimeFromResolver = runCatching { contentResolver.getType(uri) }.getOrNull().orEmpty()
        return uri.takeIf { mime.startsWith("image/") || mimeFromResolver.startsWith("image/") }
    }

    private fun sharedBillUri(intent: Intent?): Uri? {
        if (intent == null) return null
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                ?: (intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri)
            else -> null
        } ?: return null
        // There is no MIME check here, so any content: or file: URI is handed to bill import.
        return uri.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT || it.scheme == ContentResolver.SCHEME_FILE }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AutoEntry.refresh(this)
        AutoEntry.ensureKeepAlive(this)
    }

    override fun onPause() {
        super.onPause()
        TallyAnalytics.pause(this)
        GlassMode.save()
    }

    override fun onStop() {
        super.onStop()
        // Locks only when the app really leaves the foreground: a rotation or other configuration
        // change and finishing are both excluded.
        if (!isChangingConfigurations && !isFinishing) lockApp()
        Sync.flushNow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge; the transparent bars set below rely on this.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Prepare the app language before the first Compose frame uses I18n.translate.
        AppLanguage.init(applicationContext)
        // These init calls run before setContent, so the first composition reads loaded
        // preferences rather than defaults.
        Privacy.init(applicationContext)
        AutoEntry.init(applicationContext)
        AutoLog.init(applicationContext)
        StartPage.init(applicationContext)
        SettingsSearchHistory.init(applicationContext)
        InstallmentReminderSetting.init(applicationContext)
        EntryModeSetting.init(applicationContext)
        MonthlySummaryPref.init(applicationContext)
        ShareCardStylePref.init(applicationContext)
        GlassMode.load(applicationContext)
        ApkUpdate.attach(applicationContext)
        ApkUpdate.restore(applicationContext)
        AiModelStore.init(applicationContext)
        SpeechModelStore.init(applicationContext)
        VisionModelStore.init(applicationContext)
        LlamaBridge.init(applicationContext)
        // AppLock is initialized before locked is computed, so its enabled and session flags are
        // already loaded.
        AppLock.init(applicationContext)
        if (AppLock.enabled && !AppLock.canUse(this)) {
            AppLock.setEnabled(applicationContext, false)
        }
        // A recreated activity whose session was already unlocked stays unlocked; a fresh or
        // locked session starts on the lock screen.
        locked.value = AppLock.enabled && !AppLock.sessionUnlocked
        // The start-page preference applies only on a fresh launch; it is skipped when the launch
        // intent carries the auto-entry extra. For example, selectedKey "assets" opens ASSETS, and
        // an unknown key opens HOME.
        if (savedInstanceState == null && !intent.getBooleanExtra("tally.auto_entry.open", false)) {
            nav.go(
                when (StartPage.selectedKey) {
                    "analytics" -> Nav.Tab.ANALYTICS
                    "assets" -> Nav.Tab.ASSETS
                    "transactions" -> Nav.Tab.TRANSACTIONS
                    else -> Nav.Tab.HOME
                },
            )
        }
        // Shared content is routed only on a fresh launch, not on recreation with saved state;
        // later shares go through onNewIntent.
        if (savedInstanceState == null) {
            val sharedImage = sharedImageUri(intent)
            if (sharedImage != null) nav.openAiEntryWithImage(sharedImage)
            else sharedBillUri(intent)?.let(nav::openBillImport)
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // Without disabling contrast enforcement, API 29+ can add a translucent scrim behind the
        // transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
            window.navigationBarDividerColor = android.graphics.Color.TRANSPARENT
        }
        setContent {
            LaunchedEffect(Unit) {
            }
            // The theme follows the stored setting and the current uiMode, so a system dark-mode
            // change recomposes with the new colors.
            val dark = isDarkTheme(Store.settings.theme, LocalConfiguration.current.uiMode)
            TallyTheme(
                dark = dark,
                colorTheme = Store.settings.color_theme,
                window = window,
            ) {
                // Lock values are read from state here, so Shell recomposes when requestUnlock or
                // the credential result changes them.
                Shell(
                    nav = nav,
                    requestAutoEntryPermissions = {
                        if (AutoEntry.needsRuntimeNotificationPermission(this@MainActivity)) AutoEntry.requestNotificationPermission(this@MainActivity)
                        AutoEntry.openAccessSettings(this@MainActivity)
                    },
                    locked = locked.value,
                    lockBusy = lockBusy.value,
                    lockHint = lockHint.value,
                    requestUnlock = ::requestUnlock,
                )
            }
        }
        Sync.init(applicationContext)
        // Store.init runs in shellScope after the content is set, so a failure appears as a
        // failure notice rather than a crash.
        shellScope.launch { Store.init(applicationContext) }
    }
}

/** 取异常链最里层的非空消息；都为空时用 [fallback]。 */
private fun Throwable.rootCauseMessage(fallback: String, parseItemError: Boolean, itemName: String): String {
    // Follows cause links down to the innermost throwable, and stops if a throwable names itself
    // as its cause.
    var root: Throwable = this
    while (root.cause != null && root.cause !== root) root = root.cause!!
    // Only the innermost and outermost messages are checked. For example, a wrapper "load failed"
    // around an IOException with a blank message gives "load failed". If both are blank, fallback
    // is returned.
    val message = root.message?.takeIf { it.isNotBlank() } ?: message?.takeIf { it.isNotBlank() } ?: return fallback
    // The item prefix is added only when both flags agree. shellFailure passes false and an empty
    // name, so its reports carry the bare message.
    return if (parseItemError && itemName.isNotEmpty()) "$itemName：$message" else message
}
