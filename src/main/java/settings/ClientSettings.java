/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package settings;

public final class ClientSettings {
}
