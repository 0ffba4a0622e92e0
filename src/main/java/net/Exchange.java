package net;

public final class Exchange {

    /**
     * The exchange's connection.ConnectionHandler.
     */
    public final Object handler;

    public Exchange(Object handler) {
        this.handler = handler;
    }
}
