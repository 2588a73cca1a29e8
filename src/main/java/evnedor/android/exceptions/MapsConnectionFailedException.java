/*
 * Unchecked exception offering the four usual RuntimeException constructors, so it can be thrown
 * without a throws clause, with or without message and cause.
 */
package evnedor.android.exceptions;

public class MapsConnectionFailedException extends RuntimeException {

    public MapsConnectionFailedException() {
        super();
    }

    public MapsConnectionFailedException(String detailMessage) {
        super(detailMessage);
    }

    public MapsConnectionFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MapsConnectionFailedException(Throwable throwable) {
        super(throwable);
    }

}
