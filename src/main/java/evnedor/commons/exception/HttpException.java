package evnedor.commons.exception;

public class HttpException extends Exception {

    public HttpException(int statusCode, String message) {
        // For status 404 and message "Not Found" this reads "HTTP 404: Not Found".
        super("HTTP " + statusCode + ": " + message);
    }
}
