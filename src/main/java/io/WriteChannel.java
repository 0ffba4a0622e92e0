/*
 * Declares an interface with no methods; implementers have nothing to provide.
 */
package io;

public interface WriteChannel {
}
