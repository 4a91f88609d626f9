// Stand-in for the Facebook SDK's error (the Facebook SDK is not here).
package facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
