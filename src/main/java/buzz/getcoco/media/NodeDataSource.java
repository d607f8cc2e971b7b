/*
 * Adapts a Stream to ExoPlayer's DataSource. Open takes a fresh stream from the supplier, makes a
 * StreamHandler its status listener and posts a start. Read pulls bytes straight from that stream
 * until the destroyed flag is set. Close posts a stop and drops both. The flag is the only state
 * the reading thread shares with the handler's callback.
 */
package buzz.getcoco.media;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Reads a node's stream. Opening takes a new stream and keeps it started, restarting it when it
 * drops; closing stops it. The input ends once the stream is destroyed.
 */
final class NodeDataSource extends BaseDataSource {

    private final Supplier<? extends Stream> streams;

    @Nullable
    private Uri uri;
    @Nullable
    private Stream stream;
    @Nullable
    private StreamHandler handler;
    /**
     * Volatile, so a write from the destroyed callback on another thread is seen by read.
     */
    private volatile boolean streamDestroyed;

    NodeDataSource(Supplier<? extends Stream> streams) {
        super(/* isNetwork= */ true);
        this.streams = streams;
    }

    @Override
    public long open(@NonNull DataSpec dataSpec) {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        // Cleared before the new stream exists, so a flag left by an earlier opening cannot end
        // this one at once.
        streamDestroyed = false;
        stream = streams.get();
        handler = new StreamHandler(stream, destroyedStream -> streamDestroyed = true);
        // The listener is set before the start is posted, so the handler gets the first status the
        // stream reports.
        stream.setStreamStatusListener(handler);
        handler.postStart();
        transferStarted(dataSpec);
        // A live stream has no known length.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without reading the stream.
        if (0 == length) {
            return 0;
        }
        // For example, once destroyed, read gives -1 and returns RESULT_END_OF_INPUT without
        // counting bytes; read relies on open having set the stream.
        int read = streamDestroyed ? -1 : stream.read(buffer, offset, length);
        if (-1 == read) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesTransferred(read);
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
        // A null handler means never opened or already closed, so a second close does nothing and
        // transferEnded follows each transferStarted only once.
        if (null != handler) {
            handler.postStop();
            handler = null;
            stream = null;
            transferEnded();
        }
    }

    /** Starts and stops the stream for its RetryingStreamHandler. */
    static final class StreamHandler extends RetryingStreamHandler<Stream> {
        private final Stream stream;

        StreamHandler(Stream stream, StreamDestroyedListener<Stream> streamDestroyedListener) {
            super(stream, streamDestroyedListener);
            this.stream = stream;
        }

        @Override
        protected void startStream() throws Stream.StateException {
            stream.start();
        }

        @Override
        protected void stopStream() {
            stream.stop();
        }
    }
}
