/*
 * Bundles an Executor and a Callback with its own lock object; all three fields are public, final
 * and set at construction.
 */
package async;

import callback.Callback;

import java.util.concurrent.Executor;

public final class CallbackHolder {

    public final Object lock = new Object();

    public CallbackHolder(Executor executor, Callback listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public final Executor executor;

    public final Callback listener;
}
