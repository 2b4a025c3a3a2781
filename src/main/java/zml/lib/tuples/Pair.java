package zml.lib.tuples;

/**
 * This class represents a pair (a tuple with two values) of arbitrary types.
 */
public class Pair<A, B> {

    /**
     * The fields are mutable, so a pair held in several places sees every change.
     */
    private A value0;
    private B value1;

    /**
     * Kryo reads a pair back through this constructor.
     */
    private Pair() {
    }

    /**
     * Constructs a pair with the specified values.
     *
     * @param value0 the first value of the pair.
     * @param value1 the second value of the pair.
     */
    public Pair(A value0, B value1) {
        this.value0 = value0;
        this.value1 = value1;
    }

    public A getValue0() {
        return value0;
    }

    public B getValue1() {
        return value1;
    }

    /**
     * Changes this instance in place.
     */
    public void setValue1(B value1) {
        this.value1 = value1;
    }
}
