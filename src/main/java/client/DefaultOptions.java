package client;

import common.Equality;

import java.util.Arrays;

/**
 * A stateless shared instance; any two DefaultOptions are equal.
 */
public final class DefaultOptions {

    public static final DefaultOptions instance = new DefaultOptions();

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof DefaultOptions) {
                // Only nulls are compared, so the result never depends on the contents of o.
                return Equality.areEqual(null, null) && Equality.areEqual(null, null) && Equality.areEqual(null, null) && Equality.areEqual(null, null) && Equality.areEqual(null, null);
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // A constant hash over fixed defaults, so equal instances always agree.
        Object[] values = new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null};
        return Arrays.hashCode(values);
    }
}
