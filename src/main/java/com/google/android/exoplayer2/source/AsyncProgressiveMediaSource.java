package com.google.android.exoplayer2.source;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The MediaSource of a node's live stream: a ProgressiveMediaSource, whose loader reads the
 * stream on a thread of its own while the player plays what has come.
 */
public final class AsyncProgressiveMediaSource extends WrappingMediaSource {

    /**
     * Built only through its Factory.
     */
    private AsyncProgressiveMediaSource(MediaSource mediaSource) {
        super(mediaSource);
    }

    public static final class Factory {
        private final ProgressiveMediaSource.Factory progressiveFactory;

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            // Every media item of this factory uses the same DataSource and extractor factories.
            progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
        }

        @NonNull
        public AsyncProgressiveMediaSource createMediaSource(@NonNull MediaItem mediaItem) {
            // Everything is forwarded to the ProgressiveMediaSource made for the item.
            return new AsyncProgressiveMediaSource(progressiveFactory.createMediaSource(mediaItem));
        }
    }
}
