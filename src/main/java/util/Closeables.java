package util;

import java.io.IOException;
import java.net.Socket;

public final class Closeables {

    private Closeables() {}

    /**
     * Closes the socket, ignoring any IOException.
     */
    public static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing to do: the socket is being abandoned.
        }
    }
}
