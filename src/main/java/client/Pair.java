package client;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * A pair of two values.
 */
public class Pair<L, R> extends ImmutablePair<L, R> {
    public Pair(L left, R right) {
        super(left, right);
    }
}
