package io;

/**
 * Runs onCancel when a call's time is up.
 */
public abstract class TimeoutWatcher {

    public abstract void onCancel();
}
