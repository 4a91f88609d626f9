package app.jsbridge;

/**
 * Implemented by modules that can handle JS bridge events.
 */
public interface EventHandler {
    /**
     * Each event arrives with its name, its data string and an integer callback id.
     */
    void handleEvent(String eventName, String dataParam, int callbackId);
}
