/*
 * Final holder for one ConnectionHandler, set once by its constructor and never replaced.
 */
package net;

import connection.ConnectionHandler;

public final class Exchange {

    public final ConnectionHandler handler;

    public Exchange(ConnectionHandler handler) {
        this.handler = handler;
    }
}
