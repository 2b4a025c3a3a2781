package zml.lib.tuples;

/**
 * This class represents a quartet (a tuple with four values) of arbitrary types.
 */
public class Quartet<A, B, C, D> {

    /**
     * The fields are mutable, so a quartet held in several places sees every change.
     */
    private A value0;
    private B value1;
    private C value2;
    private D value3;

    /**
     * Constructs a quartet with the specified values.
     *
     * @param value0 the first value of the quartet.
     * @param value1 the second value of the quartet.
     * @param value2 the third value of the quartet.
     * @param value3 the fourth value of the quartet.
     */
    public Quartet(A value0, B value1, C value2, D value3) {
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    public A getValue0() {
        return value0;
    }

    /**
     * Each setter changes this instance and returns it so calls can be chained.
     */
    public Quartet<A, B, C, D> setValue0(A value0) {
        this.value0 = value0;
        return this;
    }

    public B getValue1() {
        return value1;
    }

    public Quartet<A, B, C, D> setValue1(B value1) {
        this.value1 = value1;
        return this;
    }

    public C getValue2() {
        return value2;
    }

    public Quartet<A, B, C, D> setValue2(C value2) {
        this.value2 = value2;
        return this;
    }

    public D getValue3() {
        return value3;
    }

    public Quartet<A, B, C, D> setValue3(D value3) {
        this.value3 = value3;
        return this;
    }
}
