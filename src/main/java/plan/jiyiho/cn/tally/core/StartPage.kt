package plan.jiyiho.cn.tally.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceAtLeast

/**
 * Página inicial escolhida pelo usuário — qual "aba" o app abre ao iniciar.
 *
 * Estado espelhado em SharedPreferences (arquivo `tally_ui_state`,
 * chave `nav.start_tab`). Lido em `init`, gravado na escolha do usuário.
 */
object StartPage {
    private const val PREFS = "tally_ui_state"
    private const val KEY = "nav.start_tab"

    private var prefs: SharedPreferences? = null
    /**
     * Parallel to labels: labels[i] is the caption shown for keys[i].
     */
    val keys = listOf("home", "transactions", "analytics", "assets")
    val labels = listOf("首页", "明细", "统计", "资产")

    /** Escolha ativa, observável pelo Compose. */
    var selectedKey by mutableStateOf("home")
        private set

    fun init(context: Context) {
        val p = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // A missing or unrecognised stored key falls back to "home".
        selectedKey = p.getString(KEY, null)?.takeIf { it in keys } ?: "home"
    }

    /** Índice da chave atual em `keys` (0 se ausente). */
    fun index(): Int = keys.indexOf(selectedKey).coerceAtLeast(0)

    fun select(context: Context, key: String) {
        // Unknown keys are ignored; the current choice and stored value stay unchanged.
        if (key !in keys) return
        selectedKey = key
        // Works even if init was never called: preferences are opened here and cached.
        val p = prefs ?: context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        // apply() writes in the background; selectedKey has already changed in memory.
        p.edit().putString(KEY, key).apply()
    }
}
