package task;

import listener.ListenerQueue;

/**
 * A task's outcome, set once under lock; listeners waits for it.
 */
public final class TaskState {

    public final Object lock = new Object();

    public boolean complete;

    public Exception exception;

    public final ListenerQueue listeners = new ListenerQueue();
}
