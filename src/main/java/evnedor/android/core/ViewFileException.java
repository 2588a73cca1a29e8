package evnedor.android.core;

/**
 * Checked error for file viewing that carries only a message.
 */
public class ViewFileException extends Exception {

    public ViewFileException(String message) {
        super(message);
    }
}
