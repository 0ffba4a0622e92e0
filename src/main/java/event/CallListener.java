/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package event;

public interface CallListener {
}
