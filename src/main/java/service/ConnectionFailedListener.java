/*
 * Declares an interface with no methods; implementers have nothing to provide.
 */
package service;

public interface ConnectionFailedListener {
}
