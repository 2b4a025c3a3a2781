package zml.lib.exception;

/**
 * Thrown when the data handed to a method is null, empty or does not fit the model. The kind of
 * fault leads the message.
 */
public class InputDataException extends ZMLException {

    public enum InputDataExceptions {
        INPUT_DATA_INVALID, INPUT_DATA_INSUFFICIENT, INPUT_DATA_INCOMPATIBLE
    }

    public InputDataException(InputDataExceptions type, String message) {
        super(3033, type + ": " + message);
    }
}
