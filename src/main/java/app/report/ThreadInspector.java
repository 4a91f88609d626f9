package app.report;

/**
 * Describes a thread for a not-responding report: its state and its stack.
 */
public final class ThreadInspector {
    private ThreadInspector() {
    }

    public static String getThreadState(Thread thread) {
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(thread.getName()).append("\" ").append(thread.getState());
        for (StackTraceElement element : thread.getStackTrace()) {
            sb.append("\n    at ").append(element);
        }
        return sb.toString();
    }

    /** A thread waiting to enter a monitor is blocked. */
    public static boolean isBlocked(Thread thread) {
        return thread.getState() == Thread.State.BLOCKED;
    }
}
