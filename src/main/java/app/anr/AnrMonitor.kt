/*
 * Watches the system's process error list for a not-responding entry belonging to this app and
 * sends one crash report for it. `start` schedules `checkTask` on a single-thread scheduler. Each
 * run of the task looks up the ActivityManager and passes it to `reportAnrProcesses`. That method
 * inspects the main thread and reports only when the thread is blocked and its state string
 * differs from `lastReportedState`, the one piece of state shared across runs. Every entry point
 * first asks CrashGuard whether this class is disabled, and hands throwables it catches to
 * CrashGuard.
 */
package app.anr

import android.app.ActivityManager
import android.os.Looper
import android.os.Process
import app.core.AppContext
import app.crash.CrashGuard
import app.report.CrashReporter
import app.report.ThreadInspector
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Polls [ActivityManager.getProcessesInErrorState] every 500 ms and reports a
 * not-responding state of this app once per distinct main-thread state.
 */
object AnrMonitor {

    private val myUid: Int = Process.myUid()
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds the state string of the last report actually sent, so a state that repeats over later
     * ticks produces no new report.
     */
    private var lastReportedState: String = ""

    private val checkTask = Runnable {
        if (CrashGuard.isDisabled(AnrMonitor::class.java)) return@Runnable
        try {
            // The ActivityManager is fetched again on every tick rather than cached, so the task
            // depends only on AppContext being available when it runs.
            val am = AppContext.getApplicationContext()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager
            reportAnrProcesses(am)
        } catch (e: Exception) {
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, AnrMonitor::class.java)
        }
    }

    @JvmStatic
    fun reportAnrProcesses(am: ActivityManager?) {
        if (CrashGuard.isDisabled(AnrMonitor::class.java)) return
        try {
            if (am == null) return
            @Suppress("DEPRECATION")
            val errors = am.processesInErrorState ?: return
            for (err in errors) {
                // Skips every entry that is not a NOT_RESPONDING condition or that belongs to
                // another uid, since the list can hold errors from other processes.
                if (err.condition != ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING || err.uid != myUid) continue
                val thread = Looper.getMainLooper().thread
                val stateStr = ThreadInspector.getThreadState(thread)
                // A state equal to the last reported one is skipped before the blocked check, so
                // it costs no further inspection.
                if (stateStr == lastReportedState) continue
                val isBlocked = ThreadInspector.isBlocked(thread)
                // An unblocked thread is skipped without recording its state, so the same state
                // can still be reported on a later tick if the thread is blocked by then.
                if (!isBlocked) continue
                lastReportedState = stateStr
                CrashReporter.Factory.create(err.shortMsg, stateStr).send()
            }
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, AnrMonitor::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (CrashGuard.isDisabled(AnrMonitor::class.java)) return
        try {
            // With an initial delay of 0 the first check runs at once. On a single-thread
            // scheduler a slow run delays the next one rather than overlapping it.
            scheduler.scheduleAtFixedRate(checkTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, AnrMonitor::class.java)
        }
    }
}
