/*
 * Adds a disconnect operation to Client, which implementations must provide.
 */
package client;

import service.Client;

public interface ClientHandle extends Client {

    void disconnect();
}
