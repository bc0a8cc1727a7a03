package kd.bos.exception;

/**
 * Stand-in for the host platform's API: the platform's unchecked exception.
 */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
