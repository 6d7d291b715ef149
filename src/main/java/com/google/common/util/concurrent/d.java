/*
 * Long operator that holds a fixed value a; applyAsLong passes a and the existing value to
 * AtomicLongMap.access$400, then returns a whatever the input was.
 */
package com.google.common.util.concurrent;

import java.util.function.LongUnaryOperator;

public final class d implements LongUnaryOperator {
    public final long a;

    public d(long newValue) {
        this.a = newValue;
    }

    @Override
    public final long applyAsLong(long existingValue) {
        long newValue = this.a;
        AtomicLongMap.access$400(newValue, existingValue);
        return newValue;
    }
}
