package buzz.getcoco.media;

import java.io.IOException;

/**
 * A node's media stream as the network hands it over. A stream reports its status changes to its
 * listener from its own thread, never from inside {@link #start()} or {@link #stop()}.
 */
public interface Stream {

    /**
     * The stream's current status.
     */
    State getStatus();

    /**
     * The listener gets every later status change, on the stream's own thread.
     */
    void setStreamStatusListener(StreamStatusListener listener);

    /**
     * Asks the stream to start; STARTED, CREATE_FAILED or STOPPED is reported later.
     *
     * @throws StateException with {@link State#DESTROYED} once the stream is destroyed.
     */
    void start() throws StateException;

    /** Asks the stream to stop; STOPPED is reported later. */
    void stop();

    /**
     * Reads the stream's bytes, waiting until some are there.
     *
     * @return the number of bytes read, or -1 once the stream is destroyed.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    enum State {
        CREATED,
        STARTING,
        STARTED,
        CREATE_FAILED,
        STOPPED,
        DESTROYED,
    }

    interface StreamStatusListener {
        void onStreamStatusChanged(State streamStatus);
    }

    /** Thrown when the stream can't do what was asked in its current state. */
    class StateException extends Exception {
        /**
         * The status that made the stream refuse the call.
         */
        public final State currentState;

        public StateException(State currentState) {
            super("stream is " + currentState);
            this.currentState = currentState;
        }
    }
}
