package zml.lib.tuples;

/**
 * This class represents a triplet (a tuple with three values) of arbitrary types.
 */
public class Triplet<A, B, C> {

    private A value0;
    private B value1;
    private C value2;

    /**
     * Kryo reads a triplet back through this constructor.
     */
    private Triplet() {
    }

    /**
     * Constructs a triplet with the specified values.
     *
     * @param value0 the first value of the triplet.
     * @param value1 the second value of the triplet.
     * @param value2 the third value of the triplet.
     */
    public Triplet(A value0, B value1, C value2) {
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getValue0() {
        return value0;
    }

    public B getValue1() {
        return value1;
    }

    public C getValue2() {
        return value2;
    }
}
