/*
 * Unchecked exception that mirrors the four RuntimeException constructors, so a message, a cause,
 * both or neither can be given, and callers need not declare it.
 */
package evnedor.android.exceptions;

public class WebViewReceivedErrorException extends RuntimeException {

    public WebViewReceivedErrorException() {
        super();
    }

    public WebViewReceivedErrorException(String detailMessage) {
        super(detailMessage);
    }

    public WebViewReceivedErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WebViewReceivedErrorException(Throwable throwable) {
        super(throwable);
    }

}
