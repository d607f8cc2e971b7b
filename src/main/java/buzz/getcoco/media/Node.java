package buzz.getcoco.media;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A node of the network whose live media can be played. Its creator hands in the source of the
 * node's streams; each DataSource of the node takes a new stream when it opens.
 */
public final class Node {

    private final Id id;
    private final Supplier<? extends Stream> streams;

    /**
     * A null id or supplier throws NullPointerException here rather than later on open.
     */
    public Node(@NonNull Id id, @NonNull Supplier<? extends Stream> streams) {
        this.id = Objects.requireNonNull(id);
        this.streams = Objects.requireNonNull(streams);
    }

    @NonNull
    public Id getId() {
        return id;
    }

    /** DataSources that read a new stream of this node each time they open. */
    @NonNull
    public DataSource.Factory getDataSourceFactory() {
        // Each DataSource built here takes a stream only when it opens, so no stream is taken
        // until the player opens one.
        return () -> new NodeDataSource(streams);
    }

    /** The node's id in its network. */
    public static final class Id {
        private final String value;

        public Id(@NonNull String value) {
            this.value = Objects.requireNonNull(value);
        }

        /** Names the node as a Uri, node://&lt;id&gt;. */
        @NonNull
        public Uri toUri() {
            return new Uri.Builder().scheme("node").authority(value).build();
        }
    }
}
