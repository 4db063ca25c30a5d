/*
 * Decides when a batch of auto-logged samples is uploaded, and keeps the throttling state in
 * shared preferences. scheduleOnNewTrace checks the gate and, if it is open, runs an upload five
 * minutes later, restarting that timer on each call; flush runs an upload at once. Both go through
 * run, which holds a mutex, checks the gate again, uploads through AutoSampleClient and stores the
 * last attempt time, the daily batch count, the failure count and any block deadline. currentGate
 * reads those counters, zeroes the daily ones when the calendar day changes, and adds the on/off
 * switches held by other objects.
 */
package plan.jiyiho.cn.tally.notify

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object AutoSampleUploader {

    private const val DEBOUNCE_MS = 5 * 60_000L
    private const val MAX_CONSECUTIVE_FAILS = 3
    const val AUTO_MIN_GAP_MS = 5L * 60_000L
    const val AUTO_DAILY_BATCHES = 12
    const val AUTO_FAIL_BACKOFF_MS = 6L * 3600_000L
    const val AUTO_THRESHOLD = 3

    /**
     * Snapshot of every upload condition. The defaults pass gateOpen: the flags are all true,
     * pending equals the threshold, and the gap from lastAutoAt 0 is far above five minutes.
     */
    internal data class Gate(
        val autoUploadOn: Boolean = true,
        val entryEnabled: Boolean = true,
        val loggingOn: Boolean = true,
        val disclosed: Boolean = true,
        val serverAllowsUpload: Boolean = true,
        val pending: Int = 3,
        val now: Long = 1_700_000_000_000L,
        val lastAutoAt: Long = 0L,
        val batchesToday: Int = 0,
        val blockedUntil: Long = 0L,
        val inFlight: Boolean = false,
        val failsToday: Int = 0
    )

    /**
     * Every condition must hold. For example, lastAutoAt = now - 200,000 gives a gap under the
     * 300,000 ms minimum, so the gate stays closed even with enough pending samples.
     */
    internal fun gateOpen(g: Gate): Boolean =
        !g.inFlight &&
            g.autoUploadOn && g.entryEnabled && g.loggingOn &&
            g.disclosed && g.serverAllowsUpload &&
            g.pending >= AUTO_THRESHOLD &&
            g.blockedUntil <= g.now &&
            g.batchesToday < AUTO_DAILY_BATCHES &&
            (g.now - g.lastAutoAt) >= AUTO_MIN_GAP_MS

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    private const val PREFS = "tally_sample_upload"
    private const val KEY_LAST_AT = "last_auto_at"
    private const val KEY_DAY = "day_key"
    private const val KEY_BATCHES = "batches_today"
    private const val KEY_FAILS = "consecutive_fails"
    private const val KEY_BLOCKED_UNTIL = "blocked_until"

    private var prefs: SharedPreferences? = null
    private var debounce: Job? = null
    /**
     * Set and cleared only inside run's mutex; currentGate copies it into the Gate.
     */
    private var inFlight = false
    private var appVersionCache: String? = null

    fun scheduleOnNewTrace(context: Context) {
        val app = context.applicationContext
        scope.launch {
            init(app)
            // The check comes before the cancel, so a call while the gate is closed leaves an
            // already scheduled upload in place.
            if (!gateOpen(currentGate())) return@launch
            // Restart the delay on every new trace so bursts collapse into one upload.
            debounce?.cancel()
            debounce = scope.launch {
                delay(DEBOUNCE_MS)
                run(app)
            }
        }
    }

    fun flush(context: Context) {
        val app = context.applicationContext
        scope.launch { init(app); run(app) }
    }

    private suspend fun run(context: Context) {
        mutex.withLock {
            if (inFlight) return
            init(context)
            val gate = currentGate()
            if (!gateOpen(gate)) return
            // The candidate list is fetched again under the lock because it may have shrunk since
            // the gate counted it.
            val candidates = AutoLog.autoUploadCandidates()
            if (candidates.size < AUTO_THRESHOLD) return

            inFlight = true
            val out = try {
                val samples = AutoSampleClient.samplesOf(candidates)
                AutoSampleClient.upload(samples, appVersion(context))
            } finally {
                inFlight = false
            }

            val now = System.currentTimeMillis()
            val e = prefs?.edit() ?: return
            when (out) {
                is AutoSampleClient.Out.Ok -> {
                    AutoLog.markUploaded(context, candidates.map { it.id })
                    e.putLong(KEY_LAST_AT, now)
                        .putInt(KEY_BATCHES, gate.batchesToday + 1)
                        .putInt(KEY_FAILS, 0)
                        .putLong(KEY_BLOCKED_UNTIL, 0L)
                }
                is AutoSampleClient.Out.Failed -> {
                    // The count resets each day in currentGate. After two stored failures, this
                    // one makes 3, which triggers the hard stop.
                    val fails = gate.failsToday + 1
                    // Server throttling or too many failures in a row block uploads for a while.
                    val hardStop = out.code == "rate" || out.code == "paused" ||
                        fails >= MAX_CONSECUTIVE_FAILS
                    // A failed attempt still stamps the time, so the next try waits at least the
                    // five-minute gap; the batch count does not grow.
                    e.putLong(KEY_LAST_AT, now)
                        .putInt(KEY_BATCHES, gate.batchesToday)
                        .putInt(KEY_FAILS, if (hardStop) 0 else fails)
                        .putLong(
                            KEY_BLOCKED_UNTIL,
                            if (hardStop) now + AUTO_FAIL_BACKOFF_MS else 0L
                        )
                }
            }
            e.apply()
        }
    }

    private fun init(context: Context) {
        // Quick check without the lock, then a second check inside it, so only the first caller
        // creates the preferences.
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }
        }
    }

    private data class Counts(
        val batchesToday: Int,
        val failsToday: Int,
        val lastAutoAt: Long,
        val blockedUntil: Long
    )

    private fun currentGate(): Gate {
        val p = prefs
        val now = System.currentTimeMillis()
        val today = dayKey(now)
        /**
         * Without preferences, all counters read as zero.
         */
        val c: Counts = if (p == null) {
            Counts(
                0,
                0,
                0L,
                0L
            )
        } else {
            val sameDay = p.getString(KEY_DAY, null) == today
            // On a new day the batch and failure counts reset, but the last time and the block
            // deadline carry over.
            if (!sameDay) {
                p.edit().putString(KEY_DAY, today)
                    .putInt(KEY_BATCHES, 0).putInt(KEY_FAILS, 0).apply()
            }
            Counts(
                if (sameDay) p.getInt(KEY_BATCHES, 0) else 0,
                if (sameDay) p.getInt(KEY_FAILS, 0) else 0,
                p.getLong(KEY_LAST_AT, 0L),
                p.getLong(KEY_BLOCKED_UNTIL, 0L)
            )
        }
        return Gate(
            autoUploadOn = AutoLog.autoUpload,
            entryEnabled = AutoEntry.enabled,
            loggingOn = AutoLog.enabled,
            disclosed = AutoEntry.disclosed,
            serverAllowsUpload = RemoteRules.uploadEnabled,
            pending = AutoLog.autoUploadCandidates().size,
            now = now,
            lastAutoAt = c.lastAutoAt,
            batchesToday = c.batchesToday,
            blockedUntil = c.blockedUntil,
            inFlight = inFlight,
            failsToday = c.failsToday
        )
    }

    private fun dayKey(now: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Uses the default time zone; Calendar.MONTH is zero-based, hence the +1.
        return "%04d%02d%02d".format(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun appVersion(context: Context): String {
        appVersionCache?.let { return it }
        // A lookup failure or a null versionName gives an empty string. That string is cached too,
        // so the lookup is never retried.
        val v = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        appVersionCache = v
        return v
    }
}
