/*
 * Shared singleton combiner for BloomFilter values: apply casts both arguments, passes them to
 * BloomFilter.access$800, and returns the first argument itself.
 */
package com.google.common.hash;

import java.util.function.BinaryOperator;

public final class c implements BinaryOperator {
    public static final c a;

    private c() {
    }

    static {
        a = new c();
    }

    @Override
    public final Object apply(Object first, Object second) {
        BloomFilter filter = (BloomFilter) first;
        BloomFilter.access$800(filter, (BloomFilter) second);
        return filter;
    }
}
