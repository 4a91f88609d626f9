/*
 * Final Logger implementation that declares no members of its own.
 */
package logging;

public final class NoOpLogger implements Logger {

}
