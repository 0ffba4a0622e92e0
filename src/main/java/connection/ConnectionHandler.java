/*
 * Declares what a connection handler exposes: preparing, starting and cancelling; building read
 * and write channels; a timeout per response; a response builder; a listener setter; and the
 * connection holder.
 */
package connection;

import event.CallListener;

import http.HttpResponse;
import http.HttpResponseBuilder;

import io.ReadChannel;
import io.WriteChannel;

import net.ConnectionHolder;

public interface ConnectionHandler {

    void prepare();

    void start();

    void cancel();

    ReadChannel createResponse(HttpResponse response);

    long getTimeout(HttpResponse response);

    HttpResponseBuilder getStream(boolean idle);

    void setListener(CallListener listener);

    WriteChannel createCall(CallListener listener, long time);

    ConnectionHolder getConnectionState();
}
