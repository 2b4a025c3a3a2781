package zml.lib.tuples;

/**
 * This class represents a triplet (a tuple with three values) of arbitrary types. In this library
 * it is only registered with Kryo, so it has no members.
 */
public class Triplet<A, B, C> {
}
