package zml.lib.exception;

/**
 * Thrown when a parameter given to a model or method is out of its valid range.
 */
public class ParameterException extends ZMLException {

    public ParameterException(int code, String message) {
        super(code, message);
    }
}
