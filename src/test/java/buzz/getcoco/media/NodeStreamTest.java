/*
 * Tests the path from a node's Stream to an ExoPlayer DataSource. NodeDataSource reads the stream,
 * starts it again 1 s after it drops, and stops it on close. Its StreamHandler holds a posted
 * start or stop until the stream reports the status of the previous command, and it retries a
 * failed start. A stream that throws DESTROYED on start ends the input. RecordingStream lets a
 * test report statuses by hand and see the calls it gets, while a TcpStream against a local server
 * covers a real connection; polling waits cover calls that arrive from other threads.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NodeStreamTest {

    /** A stream whose statuses the test reports; it records the calls that it gets. */
    private static final class RecordingStream implements Stream {
        /**
         * These fields are thread-safe because the handler calls in from another thread while the
         * test reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile StreamStatusListener listener;
        volatile boolean destroyed;

        @Override
        public State getStatus() {
            // Always CREATED; the tests drive the handler through the listener, not through this
            // status.
            return State.CREATED;
        }

        @Override
        public void setStreamStatusListener(StreamStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void start() throws StateException {
            calls.add("start");
            // With destroyed set, start records the call and then throws the DESTROYED state.
            if (destroyed) {
                throw new StateException(State.DESTROYED);
            }
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Reports every requested byte as read without writing to the buffer.
            return length;
        }
    }

    /**
     * Polls every 10 ms for up to 500 tries, about 5 s in all, then asserts, so a timeout fails
     * with the condition still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * DataSource.read may return fewer bytes than asked for, so this loops until all length bytes
     * are in, then decodes them as ASCII.
     */
    private static String read(DataSource dataSource, int length) throws Exception {
        byte[] buffer = new byte[length];
        for (int read = 0; read < length; ) {
            read += dataSource.read(buffer, read, length - read);
        }
        return new String(buffer, StandardCharsets.US_ASCII);
    }

    @Test
    public void nodeDataSourceReadsTheStreamAndRestartsItAfterADrop() throws Exception {
        // As the asserts below show, the first connection gets "first" and is then dropped, and
        // the next connection gets "second".
        ServerSocket server = NodeMedia.serve("first".getBytes(StandardCharsets.US_ASCII),
                "second".getBytes(StandardCharsets.US_ASCII));
        AtomicReference<Stream> stream = new AtomicReference<>();
        // stream always holds the stream the factory made most recently, so the waits below look
        // at the restarted stream.
        Node node = new Node(new Node.Id("n1"), () -> {
            stream.set(new TcpStream("127.0.0.1", server.getLocalPort()));
            return stream.get();
        });
        DataSource dataSource = node.getDataSourceFactory().createDataSource();
        dataSource.open(new DataSpec(node.getId().toUri()));

        assertEquals("first", read(dataSource, 5));
        // The server drops the first connection; the stream is started again 1 s later.
        await(() -> Stream.State.STOPPED == stream.get().getStatus());
        // 100 ms of real time plus 900 ms idled stays under the 1 s delay, so the stream must
        // still be STOPPED; 200 ms more takes it past the delay.
        Thread.sleep(100);
        NodeMedia.idle(900);
        assertEquals(Stream.State.STOPPED, stream.get().getStatus());
        NodeMedia.idle(200);
        await(() -> Stream.State.STARTED == stream.get().getStatus());
        assertEquals("second", read(dataSource, 6));

        // Closing the data source stops the stream, which then reports STOPPED.
        dataSource.close();
        await(() -> Stream.State.STOPPED == stream.get().getStatus());
        server.close();
    }

    @Test
    public void heldTransitionsAndRetryAfterAFailedStart() throws Exception {
        RecordingStream stream = new RecordingStream();
        // The handler is built directly with a do-nothing destroy callback; registering it as the
        // listener lets the test's hand-made status reports reach it.
        RetryingStreamHandler<Stream> handler = new NodeDataSource.StreamHandler(stream, destroyed -> {
        });
        stream.setStreamStatusListener(handler);
        handler.postStart();
        // The start is posted rather than run in place, so the test waits for the call to arrive.
        await(() -> stream.calls.size() == 1);

        // A stop posted before STARTED has been reported is held: 100 ms later, only the start has
        // been called.
        handler.postStop();
        Thread.sleep(100);
        assertEquals(1, stream.calls.size());
        // Reporting STARTED releases the held stop.
        stream.listener.onStreamStatusChanged(Stream.State.STARTED);
        await(() -> stream.calls.size() == 2);
        assertEquals("stop", stream.calls.get(1));

        // A start posted while the stop is pending is held in the same way, until STOPPED is
        // reported.
        handler.postStart();
        Thread.sleep(100);
        assertEquals(2, stream.calls.size());
        stream.listener.onStreamStatusChanged(Stream.State.STOPPED);
        await(() -> stream.calls.size() == 3);
        assertEquals("start", stream.calls.get(2));

        // A start that fails is tried again 1 s later.
        stream.listener.onStreamStatusChanged(Stream.State.CREATE_FAILED);
        // Idling 1,100 ms takes the clock past the 1 s retry delay.
        NodeMedia.idle(1_100);
        await(() -> stream.calls.size() == 4);
        assertEquals("start", stream.calls.get(3));
    }

    @Test
    public void aDestroyedStreamEndsTheInput() throws Exception {
        RecordingStream stream = new RecordingStream();
        stream.destroyed = true;
        DataSource dataSource = new Node(new Node.Id("n3"), () -> stream).getDataSourceFactory().createDataSource();
        dataSource.open(new DataSpec(new Node.Id("n3").toUri()));

        await(() -> {
            try {
                return C.RESULT_END_OF_INPUT == dataSource.read(new byte[4], 0, 4);
            } catch (Exception e) {
                // Rethrown as an AssertionError, so a read that throws fails the test instead of
                // the condition quietly staying false.
                throw new AssertionError(e);
            }
        });
        // Exactly one start call: a destroyed stream gets no retry.
        assertEquals(1, stream.calls.size());
        dataSource.close();
    }
}
