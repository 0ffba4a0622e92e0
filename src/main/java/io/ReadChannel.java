/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package io;

public interface ReadChannel {
}
