/*
 * Keeps a stream in the started or stopped condition that callers ask for, and restarts it
 * whenever it drops out while it should be running. Callers post start and stop requests. The
 * stream reports its status back through onStreamStatusChanged. Both become events for a
 * per-instance state machine. Every event, and every startStream or stopStream call, runs on one
 * handler thread shared by all instances, so transitions never race each other. Subclasses supply
 * startStream and stopStream, and the destroyed listener is told when a start fails because the
 * stream is already destroyed.
 */
package buzz.getcoco.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

abstract class RetryingStreamHandler<T extends Stream> implements Stream.StreamStatusListener {

    private static final String TAG = "RetryingStreamHandler";
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);
    /**
     * One thread serves every instance and is started in the static block below, so work from all
     * handlers runs one task at a time in post order.
     */
    private static final HandlerThread stateManagementThread = new HandlerThread("Sink Manager");
    private static final Handler stateHandler;

    static {
        stateManagementThread.start();
        stateHandler = new Handler(stateManagementThread.getLooper());
    }

    private final int id;
    private final FiniteStateMachine<State, Event, Void> fsm;
    private final T stream;
    private final StreamDestroyedListener<T> streamDestroyedListener;

    RetryingStreamHandler(@NonNull T stream, @NonNull StreamDestroyedListener<T> streamDestroyedListener) {
        Objects.requireNonNull(stream);

        // Ids start at 1 and are used only in the machine's name and in toString output.
        this.id = ID_GENERATOR.incrementAndGet();
        this.stream = stream;
        this.streamDestroyedListener = streamDestroyedListener;

        // A STOPPED report while STARTED moves to STARTING and reposts startStream after 1000 ms,
        // so a dropped stream is retried every second until it reports STARTED or a STOP arrives.
        // The two *_AFTER_* states remember a request made mid-transition: STOP while STARTING
        // waits for STARTED before calling stopStream, and START while STOPPING waits for STOPPED
        // before starting again.
        final List<FiniteStateMachine.EventTable<State, Event, Void>> eventTables =
                Arrays.asList(
                        // events stopped
                        new FiniteStateMachine.EventTable<>(Event.START, State.STOPPED, State.STARTING, ignored ->
                                postStartStream(0L)),
                        new FiniteStateMachine.EventTable<>(Event.STOP, State.STOPPED, State.STOPPED, null),
                        new FiniteStateMachine.EventTable<>(Event.STARTED, State.STOPPED, State.STOPPING, ignored ->
                                postStopStream()),
                        new FiniteStateMachine.EventTable<>(Event.STOPPED, State.STOPPED, State.STOPPED, null),

                        // events starting
                        new FiniteStateMachine.EventTable<>(Event.START, State.STARTING, State.STARTING, null),
                        new FiniteStateMachine.EventTable<>(Event.STOP, State.STARTING, State.STOP_AFTER_START, null),
                        new FiniteStateMachine.EventTable<>(Event.STARTED, State.STARTING, State.STARTED, null),
                        new FiniteStateMachine.EventTable<>(Event.STOPPED, State.STARTING, State.STARTING, ignored ->
                                postStartStream(1000)),

                        // events started
                        new FiniteStateMachine.EventTable<>(Event.START, State.STARTED, State.STARTED, null),
                        new FiniteStateMachine.EventTable<>(Event.STOP, State.STARTED, State.STOPPING, ignored ->
                                postStopStream()),
                        new FiniteStateMachine.EventTable<>(Event.STARTED, State.STARTED, State.STARTED, null),
                        new FiniteStateMachine.EventTable<>(Event.STOPPED, State.STARTED, State.STARTING, ignored ->
                                postStartStream(1000)),

                        // events stopping
                        new FiniteStateMachine.EventTable<>(Event.START, State.STOPPING, State.START_AFTER_STOP, null),
                        new FiniteStateMachine.EventTable<>(Event.STOP, State.STOPPING, State.STOPPING, null),
                        new FiniteStateMachine.EventTable<>(Event.STARTED, State.STOPPING, State.STOPPING, ignored ->
                                postStopStream()),
                        new FiniteStateMachine.EventTable<>(Event.STOPPED, State.STOPPING, State.STOPPED, null),

                        // event stop after start
                        new FiniteStateMachine.EventTable<>(Event.START, State.STOP_AFTER_START, State.STARTING, null),
                        new FiniteStateMachine.EventTable<>(Event.STOP, State.STOP_AFTER_START, State.STOP_AFTER_START, null),
                        new FiniteStateMachine.EventTable<>(Event.STARTED, State.STOP_AFTER_START, State.STOPPING, ignored ->
                                postStopStream()),
                        new FiniteStateMachine.EventTable<>(Event.STOPPED, State.STOP_AFTER_START, State.STOPPED, null),

                        // event start after stop
                        new FiniteStateMachine.EventTable<>(Event.START, State.START_AFTER_STOP, State.START_AFTER_STOP, null),
                        new FiniteStateMachine.EventTable<>(Event.STOP, State.START_AFTER_STOP, State.STOPPING, null),
                        new FiniteStateMachine.EventTable<>(Event.STARTED, State.START_AFTER_STOP, State.STARTED, null),
                        new FiniteStateMachine.EventTable<>(Event.STOPPED, State.START_AFTER_STOP, State.STARTING, ignored -> {
                                    // Unlike the retry rows, this restart has no 1000 ms delay,
                                    // because the stop that just finished was one this handler
                                    // asked for rather than a drop.
                                    postStartStream(0);
                                }
                        )
                );
        final List<FiniteStateMachine.StateTable<State, Event, Void>> stateTables =
                Arrays.asList(
                        new FiniteStateMachine.StateTable<>(State.STARTING, 0, null, null),
                        new FiniteStateMachine.StateTable<>(State.STARTED, 0, null, null),
                        new FiniteStateMachine.StateTable<>(State.STOPPING, 0, null, null),
                        new FiniteStateMachine.StateTable<>(State.STOPPED, 0, null, null),
                        new FiniteStateMachine.StateTable<>(State.STOP_AFTER_START, 0, null, null),
                        new FiniteStateMachine.StateTable<>(State.START_AFTER_STOP, 0, null, null)
                );

        // The machine starts in STOPPED whatever the stream's real status is, and the status
        // posted next corrects that. For example, a stream that is already STARTED yields a
        // STARTED event in STOPPED, which moves to STOPPING and stops it.
        this.fsm = new FiniteStateMachine<>(getClass().getSimpleName() + ": id: " + id, State.STOPPED, null,
                eventTables, stateTables);

        // publish the current state
        stateHandler.post(() -> internalStreamStatusChanged(stream.getStatus()));

        Log.d(TAG, "RetryingStreamHandler: created: " + this);
    }

    /**
     * Runs stopStream on the state thread and raises no event itself; the stream's own status
     * report drives the next transition.
     */
    private void postStopStream() {
        stateHandler.post(() -> {
            Log.d(TAG, "postStopStream: destroying stream");
            stopStream();
        });
    }

    /**
     * On a StateException, only a DESTROYED stream is passed to the listener; other failures are
     * only logged. A retry delay of 0 still goes through the queue, behind tasks already posted.
     */
    private void postStartStream(long delay) {
        stateHandler.postDelayed(() -> {
            Log.d(TAG, "postStartStream: creating stream");
            try {
                startStream();
            } catch (Stream.StateException e) {
                Log.d(TAG, "postStartStream: error", e);
                if (Stream.State.DESTROYED == e.currentState) {
                    streamDestroyedListener.onStreamDestroyed(stream);
                }
            }
        }, delay);
    }

    private void assertThread() {
        // This is a Java assert, so it is checked only when assertions are enabled; it confirms
        // that machine events are handled on the shared state thread.
        assert Looper.myLooper() == stateManagementThread.getLooper();
    }

    /**
     * Each internal method must run on the state thread and maps one request or report to exactly
     * one event.
     */
    private void internalStart() {
        assertThread();
        fsm.handleEvent(Event.START);
    }

    private void internalStop() {
        assertThread();
        fsm.handleEvent(Event.STOP);
    }

    private void internalStreamCreated() {
        assertThread();
        fsm.handleEvent(Event.STARTED);
    }

    private void internalStreamDestroyed() {
        assertThread();
        fsm.handleEvent(Event.STOPPED);
    }

    /**
     * Maps a stream status to an event. STARTED becomes STARTED, while CREATED, CREATE_FAILED,
     * STOPPED and DESTROYED all become STOPPED, so a stream that is created but not started counts
     * as down. STARTING is dropped as transient, and any other value throws.
     */
    private void internalStreamStatusChanged(Stream.State streamStatus) {
        assertThread();
        if (Stream.State.STARTING == streamStatus) {
            return;
        }
        if (Stream.State.CREATED != streamStatus
                && Stream.State.STARTED != streamStatus
                && Stream.State.CREATE_FAILED != streamStatus
                && Stream.State.STOPPED != streamStatus
                && Stream.State.DESTROYED != streamStatus) {
            throw new IllegalStateException("unknown state: " + streamStatus);
        }
        boolean streamCreated = Stream.State.STARTED == streamStatus;
        if (streamCreated) {
            internalStreamCreated();
        } else {
            internalStreamDestroyed();
        }
    }

    /**
     * Can be called from any thread; the request is queued behind any pending status reports and
     * handled in post order.
     */
    protected final void postStart() {
        stateHandler.post(this::internalStart);
    }

    protected final void postStop() {
        stateHandler.post(this::internalStop);
    }

    /**
     * Called on the state thread. Throwing a StateException whose current state is DESTROYED makes
     * the handler notify the destroyed listener.
     */
    protected abstract void startStream() throws Stream.StateException;

    /**
     * Called on the state thread whenever a transition into STOPPING posts a stop.
     */
    protected abstract void stopStream();

    /**
     * Blocks the caller until the state thread has processed this status, so the transition is
     * done on return. The wait needs the state thread to be free, so this must be called from
     * another thread.
     */
    @Override
    public final void onStreamStatusChanged(Stream.State streamStatus) {
        // STARTING is dropped before posting, so the caller does not wait on a task that would do
        // nothing.
        if (Stream.State.STARTING == streamStatus) {
            return;
        }
        CountDownLatch cdl = new CountDownLatch(1);
        stateHandler.post(() -> {
            internalStreamStatusChanged(streamStatus);
            cdl.countDown();
        });
        try {
            cdl.await();
        } catch (InterruptedException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "RetryingStreamHandler{" +
                "id=" + id +
                ", stateMachine=" + fsm +
                '}';
    }

    /**
     * These are the handler's own states, separate from Stream.State; the two *_AFTER_* states
     * hold a pending opposite request.
     */
    private enum State implements FiniteStateMachine.State {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        STOP_AFTER_START,
        START_AFTER_STOP,
    }

    /**
     * START and STOP are caller requests, while STARTED and STOPPED are the stream's mapped status
     * reports.
     */
    private enum Event implements FiniteStateMachine.Event {
        START,
        STOP,
        STARTED,
        STOPPED,
    }

    /**
     * Receives the stream when a start attempt fails because that stream is already destroyed.
     */
    public interface StreamDestroyedListener<T extends Stream> {
        void onStreamDestroyed(T stream);
    }
}
