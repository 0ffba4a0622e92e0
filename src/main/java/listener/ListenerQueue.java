package listener;

import async.CallbackHolder;

import task.TaskState;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Listeners waiting for a task; flush hands the state to each once, on its own executor.
 */
public final class ListenerQueue extends ConcurrentLinkedQueue<CallbackHolder> {

    public final void flush(TaskState state) {
        CallbackHolder holder;
        while ((holder = poll()) != null) {
            CallbackHolder current = holder;
            current.executor.execute(() -> {
                synchronized (current.lock) {
                    current.listener.onComplete(state);
                }
            });
        }
    }
}
