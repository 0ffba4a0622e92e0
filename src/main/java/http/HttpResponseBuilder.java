/*
 * Declares a member-less interface; any class can implement it without adding code.
 */
package http;

public interface HttpResponseBuilder {
}
