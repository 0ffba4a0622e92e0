/*
 * Declares an interface with no methods; implementers have nothing to provide.
 */
package http;

public interface HttpResponse {
}
