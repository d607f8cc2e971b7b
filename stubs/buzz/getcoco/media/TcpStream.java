// Stand-in for the network that hands out node streams, a server that can't be had here: this
// Stream gets a node's bytes over TCP from a host and port that its creator gives.
package buzz.getcoco.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * start() connects on a thread of its own and reports STARTED, or CREATE_FAILED when refused; a
 * dropped connection reports STOPPED; stop() closes the connection and reports STOPPED. Statuses
 * are reported in order from the stream's own thread. read() waits while no bytes have come.
 */
public final class TcpStream implements Stream {

    private final InetSocketAddress address;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final ExecutorService reporter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TcpStream status");
        thread.setDaemon(true);
        return thread;
    });
    private volatile State status = State.CREATED;
    private volatile StreamStatusListener listener;
    /** The connection that start() opened last, until it ends or stop() closes it. */
    private Socket socket;
    private byte[] chunk = new byte[0];
    private int chunkPosition;

    public TcpStream(String host, int port) {
        this.address = new InetSocketAddress(host, port);
    }

    @Override
    public State getStatus() {
        return status;
    }

    @Override
    public void setStreamStatusListener(StreamStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        Socket connection = new Socket();
        socket = connection;
        report(State.STARTING);
        Thread thread = new Thread(() -> receive(connection), "TcpStream " + address);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        close(socket);
        socket = null;
        report(State.STOPPED);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            while (chunkPosition == chunk.length) {
                chunk = received.take();
                chunkPosition = 0;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        int read = Math.min(length, chunk.length - chunkPosition);
        System.arraycopy(chunk, chunkPosition, buffer, offset, read);
        chunkPosition += read;
        return read;
    }

    private void receive(Socket connection) {
        try {
            connection.connect(address);
        } catch (IOException e) {
            endIfCurrent(connection, State.CREATE_FAILED);
            return;
        }
        synchronized (this) {
            if (socket != connection) {
                close(connection);
                return;
            }
            report(State.STARTED);
        }
        byte[] buffer = new byte[8192];
        try (InputStream input = connection.getInputStream()) {
            for (int read; -1 != (read = input.read(buffer)); ) {
                received.add(Arrays.copyOf(buffer, read));
            }
        } catch (IOException e) {
            // Closed by stop(), or dropped: both end the connection below.
        }
        endIfCurrent(connection, State.STOPPED);
    }

    /** Ends a connection that stop() has not closed already, and reports how it ended. */
    private synchronized void endIfCurrent(Socket connection, State end) {
        if (socket == connection) {
            close(connection);
            socket = null;
            report(end);
        }
    }

    private void report(State newStatus) {
        reporter.execute(() -> {
            status = newStatus;
            StreamStatusListener statusListener = listener;
            if (null != statusListener) {
                statusListener.onStreamStatusChanged(newStatus);
            }
        });
    }

    private static void close(Socket connection) {
        try {
            if (null != connection) {
                connection.close();
            }
        } catch (IOException e) {
            // Nothing is left to do with a socket that fails to close.
        }
    }
}
