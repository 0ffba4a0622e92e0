package net;

/**
 * A call in flight: its exchange and connection are null until they exist.
 */
public final class Call {

    public volatile boolean canceled;

    public volatile Exchange exchange;

    public volatile ConnectionHolder connection;
}
