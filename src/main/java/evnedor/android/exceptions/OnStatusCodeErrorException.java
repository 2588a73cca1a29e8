/*
 * Unchecked exception with the four standard RuntimeException constructors, taking any mix of a
 * detail message and a cause, and needing no throws clause.
 */
package evnedor.android.exceptions;

public class OnStatusCodeErrorException extends RuntimeException {

    public OnStatusCodeErrorException() {
        super();
    }

    public OnStatusCodeErrorException(String detailMessage) {
        super(detailMessage);
    }

    public OnStatusCodeErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OnStatusCodeErrorException(Throwable throwable) {
        super(throwable);
    }

}
