/*
 * Argument checks that end in one of two exception kinds: input data problems raise
 * InputDataException, and parameter problems raise ParameterException with a code the caller
 * chooses. The array overloads share the private helpers, so arrays get the same null and empty
 * messages as collections. The hasValue methods make the same null or empty test but return a
 * boolean instead of throwing.
 */
package zml.lib.utils.common;

import java.util.Collection;
import java.util.function.Predicate;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

/**
 * Checks shared by every package: null input is invalid, empty input is insufficient.
 */
public class Utils {

    /**
     * Null is tested before isEmpty, so isEmpty is never called on a null collection.
     */
    public static void validateCollection(Collection<?> collection, String name) throws InputDataException {
        if (collection == null) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, name + " cannot be null");
        }
        if (collection.isEmpty()) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, name + " cannot be empty");
        }
    }

    /**
     * The null check must come first, because checkNotEmpty reads array.length.
     */
    public static void validateArray(long[] array, String name) throws InputDataException {
        requireNonNullInput(array, name);
        checkNotEmpty(array.length, name);
    }

    public static void validateArray(Object[] array, String name) throws InputDataException {
        requireNonNullInput(array, name);
        checkNotEmpty(array.length, name);
    }

    private static void checkNotEmpty(int length, String name) throws InputDataException {
        if (length == 0) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, name + " cannot be empty");
        }
    }

    /**
     * Returns value unchanged, or throws a ParameterException with the given code and message
     * when isInvalid holds for it.
     */
    public static <T> T validateParameter(T value, Predicate<T> isInvalid, int code, String message) throws ParameterException {
        // The predicate describes the bad case, e.g. a check written as v -> v <= 0 throws for 0
        // and returns 5 unchanged, so the call can sit inside an assignment.
        if (isInvalid.test(value)) {
            throw new ParameterException(code, message);
        }
        return value;
    }

    /**
     * Unlike requireNonNullInput, which always reports INPUT_DATA_INVALID, this method reports the
     * caller's code.
     */
    public static void requireNonNullParameter(Object parameter, int code, String name) throws ParameterException {
        if (parameter == null) {
            throw new ParameterException(code, name + " cannot be null");
        }
    }

    public static void requireNonNullInput(Object input, String name) throws InputDataException {
        if (input == null) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, name + " cannot be null");
        }
    }

    /**
     * These never throw, so callers can use them to pick a branch; null and empty both give false.
     */
    public static boolean hasValue(double[] array) {
        return array != null && array.length > 0;
    }

    public static boolean hasValue(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
