/*
 * Returns a launcher function for the system credential confirmation screen. It asks
 * KeyguardManager for an intent with the translated title and subtitle, launches it, and reports
 * true only when the activity returns RESULT_OK. rememberUpdatedState lets the launcher callback
 * and the remembered function, both created once, always call the newest onResult.
 */
package plan.jiyiho.cn.tally.screens

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.tally.core.I18n

/**
 * 系统身份验证(锁屏密码 / 指纹 / 面容的确认页)。返回的函数以标题、副标题拉起验证,
 * [onResult] 收到是否通过;系统没有安全锁屏时直接回 false。
 */
@Composable
internal fun rememberSystemAuth(onResult: (Boolean) -> Unit): (String, String) -> Unit {
    val context = LocalContext.current
    val latest by rememberUpdatedState(onResult)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        latest(it.resultCode == Activity.RESULT_OK)
    }
    return remember(context, launcher) {
        { title: String, subtitle: String ->
            val manager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set.
            // That case and a missing KeyguardManager both report false at once.
            val intent = manager?.createConfirmDeviceCredentialIntent(I18n.translate(title), I18n.translate(subtitle))
            if (intent == null) latest(false) else launcher.launch(intent)
        }
    }
}
