/*
 * A stateless singleton: all instances compare equal and share one fixed hash code.
 */
package client;

import java.util.Arrays;

public final class DefaultOptions {

    public static final DefaultOptions instance = new DefaultOptions();

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof DefaultOptions) {
                // DefaultOptions holds no state, so the contents of o never matter.
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // The hash is computed from nine constant values, so every instance gets the same hash, as
        // equals requires when all instances are equal.
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}
