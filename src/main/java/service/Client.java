/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package service;

public interface Client {
}
