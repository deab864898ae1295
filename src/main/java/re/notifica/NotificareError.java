/*
 * Checked exception carrying a failure message and, optionally, its underlying cause.
 */
package re.notifica;

public class NotificareError extends Exception {

    public NotificareError(String message) {
        super(message);
    }

    public NotificareError(String message, Throwable cause) {
        super(message, cause);
    }
}
