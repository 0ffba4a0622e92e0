/*
 * Static null check that throws NullPointerException carrying the caller's message; the class
 * cannot be instantiated.
 */
package check;

public final class Checks {

    private Checks() {}

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
