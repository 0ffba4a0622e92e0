/*
 * Final holder for one Socket, set once in its constructor and never replaced.
 */
package net;

import java.net.Socket;

public final class ConnectionHolder {

    public final Socket socket;

    public ConnectionHolder(Socket socket) {
        this.socket = socket;
    }
}
