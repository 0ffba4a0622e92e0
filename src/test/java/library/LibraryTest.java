/*
 * Plain JUnit tests, run without Robolectric, for small library pieces. They cover a canceller
 * that tears down a call's exchange and socket once, and a failure setter that completes a task
 * state and hands its listeners to their executor. They also cover Conscrypt provider detection
 * and the equality and wrapping behavior of RecordingResult, DefaultOptions and
 * IoRuntimeException.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import async.CallbackHolder;
import async.ExceptionSetter;

import client.DefaultOptions;

import connection.ConnectionHandler;

import net.Call;
import net.ConnectionCanceller;
import net.ConnectionHolder;
import net.Exchange;
import net.IoRuntimeException;

import org.conscrypt.Conscrypt;
import org.junit.Test;

import recorder.RecordingResult;

import security.ProviderUtils;

import task.TaskState;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LibraryTest {

    @Test
    public void timedOutCallIsCanceledOnce() throws Exception {
        List<String> cancels = new ArrayList<>();
        // The handler proxy records each method name called on it, so the number of cancels can be
        // counted.
        ConnectionHandler handler = (ConnectionHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectionHandler.class},
            (proxy, method, args) -> {
                cancels.add(method.getName());
                return null;
            });
        Call call = new Call();
        call.exchange = new Exchange(handler);
        Socket socket = new Socket();
        call.connection = new ConnectionHolder(socket);
        ConnectionCanceller canceller = new ConnectionCanceller(call);

        // The first cancel marks the call canceled, cancels the exchange and closes the socket.
        canceller.onCancel();
        assertTrue(call.canceled);
        assertTrue(socket.isClosed());
        // A second cancel does nothing more: the handler saw cancel exactly once.
        canceller.onCancel();
        assertEquals(List.of("cancel"), cancels);

        // A call with neither an exchange nor a connection can still be canceled.
        Call bare = new Call();
        new ConnectionCanceller(bare).onCancel();
        assertTrue(bare.canceled);
    }

    @Test
    public void firstFailureCompletesTheTaskAndFlushesItsListeners() {
        ExceptionSetter setter = new ExceptionSetter();
        try {
            // A null exception is refused with a NullPointerException and leaves the state
            // incomplete.
            setter.fail(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Exception must not be null", e.getMessage());
        }
        assertFalse(setter.state.complete);

        List<Runnable> executed = new ArrayList<>();
        List<TaskState> heard = new ArrayList<>();
        // The listener's first function receives a Runnable to execute, and its second receives
        // the state when that Runnable runs.
        setter.state.listeners.add(new CallbackHolder(executed::add, heard::add));
        IllegalStateException first = new IllegalStateException("first");
        setter.fail(first);
        // The listener is not called directly: it is reached only when the collected Runnable is
        // executed.
        assertTrue(heard.isEmpty());
        executed.forEach(Runnable::run);
        assertEquals(List.of(setter.state), heard);
        assertTrue(setter.state.complete);

        // Later failures are ignored: the first exception is kept and no listener is scheduled
        // again.
        setter.fail(new IllegalStateException("second"));
        assertSame(first, setter.state.exception);
        assertEquals(1, executed.size());
    }

    @Test
    public void conscryptInTheBuildIsSupportedAndEnabled() {
        assertTrue(ProviderUtils.isConscryptVersionSupported());
        assertTrue(Conscrypt.isAvailable());
        assertTrue(ProviderUtils.isEnabled());
    }

    @Test
    public void valuesCompareByTheirComponents() {
        byte[] wav = {1, 2};
        RecordingResult result = new RecordingResult(wav, 5L, 2);
        assertEquals(result, new RecordingResult(wav, 5L, 2));
        assertEquals(result.hashCode(), new RecordingResult(wav, 5L, 2).hashCode());
        // equals compares the byte array by reference, so a copy with equal contents is unequal.
        assertNotEquals(result, new RecordingResult(new byte[] {1, 2}, 5L, 2));
        assertNotEquals(result, new RecordingResult(wav, 6L, 2));
        assertNotEquals(result, null);
        // toString shows the array's type and identity hash, not its contents.
        assertTrue(result.toString().matches("RecordingResult\\[data=\\[B@\\w+, duration=5, byteCount=2]"));

        // A new DefaultOptions compares equal to the shared instance and has the same hash code.
        assertEquals(DefaultOptions.instance, new DefaultOptions());
        assertEquals(DefaultOptions.instance.hashCode(), new DefaultOptions().hashCode());
        assertNotEquals(DefaultOptions.instance, "options");

        IOException cause = new IOException("reset");
        IoRuntimeException wrapped = new IoRuntimeException(cause);
        assertSame(cause, wrapped.getCause());
        // The wrapped cause is returned both by getCause() and by reportedCause.
        assertSame(cause, wrapped.reportedCause);
    }
}
