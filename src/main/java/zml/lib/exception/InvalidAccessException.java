package zml.lib.exception;

/**
 * Unchecked: thrown when a method is called on a model or builder that does not support it.
 */
public class InvalidAccessException extends RuntimeException {

    public InvalidAccessException(String message) {
        super(message);
    }
}
