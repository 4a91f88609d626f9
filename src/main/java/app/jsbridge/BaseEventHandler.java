package app.jsbridge;

/**
 * Base class for event handlers holding the current JsContext.
 */
public abstract class BaseEventHandler implements EventHandler {
    /**
     * Public and non-final, so subclasses read it directly and may replace it.
     */
    public JsContext jsContext;

    public BaseEventHandler(JsContext jsContext) {
        this.jsContext = jsContext;
    }
}
