/*
 * When the timeout watcher cancels, marks the Call as canceled, cancels the current exchange's
 * handler if there is one, and quietly closes the connection's socket if one exists.
 */
package net;

import io.TimeoutWatcher;

import util.Closeables;

import java.net.Socket;

public final class ConnectionCanceller extends TimeoutWatcher {

    public final Call call;

    public ConnectionCanceller(Call call) {
        this.call = call;
    }

    @Override
    public final void onCancel() {
        // Once canceled is set, later calls to this method do nothing.
        if (!call.canceled) {
            call.canceled = true;

            Exchange exchange = call.exchange;

            if (exchange != null) {
                exchange.handler.cancel();
            }

            ConnectionHolder holder = call.connection;

            if (holder != null) {
                Socket socket = holder.socket;

                if (socket != null) {
                    Closeables.closeQuietly(socket);
                }
            }
        }
    }
}
