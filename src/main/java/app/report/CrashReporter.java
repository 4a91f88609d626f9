/*
 * Builds a not-responding report from a message and a thread description, writes it to the Android
 * log, then appends it to a file under the app's files directory. A CrashReporter is made only
 * through Factory.create; send() reads the context from AppContext, so the file is written only
 * after AppContext.init has run, and the log line is written either way.
 */
package app.report;

import android.content.Context;
import android.util.Log;

import app.core.AppContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A not-responding report: send() logs it and appends it to files/anr/reports.txt, where the app
 * can read it back.
 */
public final class CrashReporter {
    private final String message;
    private final String threadState;

    private CrashReporter(String message, String threadState) {
        this.message = message;
        this.threadState = threadState;
    }

    /**
     * Both send() and any reader use this one place, so the folder and file name stay in step.
     */
    public static File reportFile(Context context) {
        return new File(new File(context.getFilesDir(), "anr"), "reports.txt");
    }

    public void send() {
        // For message "main blocked" the report is "ANR: main blocked", a newline, the thread
        // text, and a closing newline, so appended reports stay on separate lines.
        String report = "ANR: " + message + "\n" + threadState + "\n";
        Log.e("CrashReporter", report);
        Context context = AppContext.getApplicationContext();
        if (context == null) {
            return;
        }
        File file = reportFile(context);
        // FileWriter does not create missing folders, so the anr folder is made first; the true
        // flag then appends instead of replacing earlier reports.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(report);
        } catch (IOException e) {
            Log.e("CrashReporter", "report not written", e);
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public static CrashReporter create(String message, String threadState) {
            return new CrashReporter(message, threadState);
        }
    }
}
