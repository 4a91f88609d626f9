/*
 * Holds two fixed Logger instances: a console logger as primary and a no-op logger as secondary.
 */
package logging;

public final class LoggerRegistry implements Logger {

    private static final Logger primary = new ConsoleLogger();
    private static final Logger secondary = new NoOpLogger();

}
