/*
 * Rounds doubles to two, three or four decimal places by formatting them with a shared
 * DecimalFormat and parsing the text back. The array overloads reject empty input and then apply
 * the same rounding to each element. formatDouble rounds by scaling instead of formatting.
 */
package zml.lib.utils.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.stream.DoubleStream;

import zml.lib.exception.InputDataException;

public class DecimalFormatUtils {

    /**
     * These formatters are shared static instances. The pattern allows at most the given number of
     * fraction digits and needs no integer digit, so 0.5 formats as ".5", which Double.parseDouble
     * still reads. The symbols are Locale.ROOT's, so the separator is '.' whatever the default locale.
     */
    public static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    public static final DecimalFormat THREE_DECIMAL_FORMAT = new DecimalFormat(".###", DecimalFormatSymbols.getInstance(Locale.ROOT));
    public static final DecimalFormat FOUR_DECIMAL_FORMAT = new DecimalFormat(".####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * DecimalFormat rounds half-even by default, so 0.125 formats as ".12" and parses to 0.12,
     * while 0.375 gives 0.38. Any formatted text that Double.parseDouble rejects makes the result
     * 0.
     */
    public static double twoDecimalFormat(Double number) {
        try {
            return Double.parseDouble(TWO_DECIMAL_FORMAT.format(number));
        } catch (NumberFormatException nFException) {
            return 0d;
        }
    }

    /**
     * Throws InputDataException for an empty array; otherwise returns a new array with each
     * element rounded by the scalar overload, leaving the input unchanged.
     */
    public static double[] twoDecimalFormat(double[] doubleArray) throws InputDataException {
        preCheck(doubleArray);
        return DoubleStream.of(doubleArray).map(value -> DecimalFormatUtils.twoDecimalFormat(value)).toArray();
    }

    public static double threeDecimalFormat(Double number) {
        try {
            return Double.parseDouble(THREE_DECIMAL_FORMAT.format(number));
        } catch (NumberFormatException nFException) {
            return 0d;
        }
    }

    public static double[] threeDecimalFormat(double[] doubleArray) throws InputDataException {
        preCheck(doubleArray);
        return DoubleStream.of(doubleArray).map(value -> DecimalFormatUtils.threeDecimalFormat(value)).toArray();
    }

    public static double fourDecimalFormat(Double number) {
        try {
            return Double.parseDouble(FOUR_DECIMAL_FORMAT.format(number));
        } catch (NumberFormatException nFException) {
            // Unlike the two- and three-digit versions, an infinite input whose formatted text
            // cannot be parsed maps to Double.MAX_VALUE instead of 0.
            if(Double.isInfinite(number))
                return Double.MAX_VALUE;
            return 0d;
        }
    }

    public static double[] fourDecimalFormat(double[] doubleArray) throws InputDataException {
        preCheck(doubleArray);
        return DoubleStream.of(doubleArray).map(value -> DecimalFormatUtils.fourDecimalFormat(value)).toArray();
    }

    /**
     * Rounds half-up by scaling: value 3.14159 with 2 places gives 314.159, Math.round gives 314,
     * and dividing by 100 returns 3.14.
     */
    public static double formatDouble(double value, int decimalPlaces) {
        double scale = Math.pow(10, decimalPlaces);
        return Math.round(value * scale) / scale;
    }

    /**
     * The length is the only thing checked here; an empty array fails with
     * INPUT_DATA_INSUFFICIENT.
     */
    private static void preCheck(double[] inputArray) throws InputDataException {
        if (inputArray.length == 0) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Input data cannot be empty");
        }
    }

}
