/*
 * Wraps an IOException in an unchecked exception. cause never changes, while reportedCause starts
 * as the same exception and can be reassigned.
 */
package net;

import java.io.IOException;

public final class IoRuntimeException extends RuntimeException {

    public final IOException cause;

    public IOException reportedCause;

    public IoRuntimeException(IOException cause) {
        super(cause);

        this.cause = cause;
        this.reportedCause = cause;
    }
}
