package async;

import check.Checks;

import task.TaskState;

public final class ExceptionSetter {

    /**
     * The task state that this setter completes.
     */
    public final TaskState state;

    /**
     * Constructs a new {@code ExceptionSetter} with its own task state.
     */
    public ExceptionSetter() {
        state = new TaskState();
    }

    /**
     * Completes the task with the given exception, unless it has already completed.
     * @param t The exception representing the cause of the failure that occurred; must not be null.
     */
    public final void fail(Exception t) {
        Checks.notNull(t, "Exception must not be null");
        // Checking and setting complete under the lock lets exactly one caller win. Later calls
        // return quietly, and listeners are flushed only after the lock is released.
        synchronized (state.lock) {
            // Only the first result counts
            if (state.complete) {
                return;
            }
            state.complete = true;
            state.exception = t;
        }
        state.listeners.flush(state);
    }
}
