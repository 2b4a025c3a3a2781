package zml.lib.exception;

/**
 * Base checked exception of the library. The code tells callers which rule was broken.
 */
public class ZMLException extends Exception {

    private final int code;

    public ZMLException(int code, String message) {
        this(code, message, null);
    }

    public ZMLException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
