/*
 * Tests that AnrMonitor.reportAnrProcesses writes an ANR entry to CrashReporter's report file only
 * for its own process, only while the main thread is really blocked, and only once for the same
 * error state. A shadow ActivityManager hands back a list of error states that the test fills in.
 * A helper blocks the main thread on a lock held by a second thread, and that thread runs the
 * reporter twice meanwhile.
 */
package app.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import app.report.CrashReporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Runs in a sandbox of its own (instrumentedPackages makes it one): there the shadow below is the
 * only one any ActivityManager ever had, so AnrMonitor's own polling thread can't meet a mismatch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrMonitorTest.ShadowErrorStates.class, instrumentedPackages = "app.anr")
public class AnrMonitorTest {
    /** Lets the test say which processes are in an error state. */
    @Implements(ActivityManager.class)
    public static class ShadowErrorStates extends ShadowActivityManager {
        /**
         * Static, so it is shared by every ActivityManager in the sandbox; each test must clear it
         * before and after use.
         */
        static final List<ActivityManager.ProcessErrorStateInfo> errors = new ArrayList<>();

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Returns a copy, so later changes to the static list can't alter a list the monitor
            // is already walking.
            return new ArrayList<>(errors);
        }
    }

    private static ActivityManager.ProcessErrorStateInfo error(int condition, int uid, String message) {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = condition;
        info.uid = uid;
        info.shortMsg = message;
        return info;
    }

    private static String reports() throws Exception {
        File file = CrashReporter.reportFile(RuntimeEnvironment.getApplication());
        // A missing report file reads as "", so the no-report case can be checked with equals.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Reports twice from another thread while the main thread waits for a lock that thread holds. */
    private static void reportWhileMainThreadIsBlocked(ActivityManager am) throws Exception {
        Thread main = Thread.currentThread();
        Object lock = new Object();
        CountDownLatch held = new CountDownLatch(1);
        Thread reporter = new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                // Spins until the main thread is parked on this lock, so each report runs while
                // the main thread's state is BLOCKED.
                while (main.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                AnrMonitor.reportAnrProcesses(am);
                AnrMonitor.reportAnrProcesses(am);
            }
        });
        reporter.start();
        held.await();
        // The main thread blocks here until the reporter releases the lock after both reports;
        // join then returns at once.
        synchronized (lock) {
            reporter.join();
        }
    }

    @Test
    public void aBlockedMainThreadOfThisAppIsReportedOncePerState() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ShadowErrorStates.errors.clear();
        // Only the third entry has both this app's uid and NOT_RESPONDING; the others test the uid
        // filter and the condition filter.
        ShadowErrorStates.errors.add(error(ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid() + 1, "other app"));
        ShadowErrorStates.errors.add(error(ActivityManager.ProcessErrorStateInfo.CRASHED, Process.myUid(), "crashed"));
        ShadowErrorStates.errors.add(error(ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid(), "input dispatching timed out"));

        // The main thread is running here, not blocked, so nothing may be written.
        AnrMonitor.reportAnrProcesses(am);
        assertEquals("", reports());

        reportWhileMainThreadIsBlocked(am);
        String reports = reports();
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the "ANR:
        // " markers; two runs must give 1.
        assertEquals(1, reports.split("ANR: ", -1).length - 1);
        assertTrue(reports.contains("ANR: input dispatching timed out"));
        assertTrue(reports.contains("BLOCKED"));
        assertFalse(reports.contains("other app") || reports.contains("crashed"));
        // Clears the shared static list so these entries don't reach later tests in the sandbox.
        ShadowErrorStates.errors.clear();
    }
}
