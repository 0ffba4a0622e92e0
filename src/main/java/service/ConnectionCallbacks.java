/*
 * Declares a member-less interface; any class can implement it without adding code.
 */
package service;

public interface ConnectionCallbacks {
}
