package buzz.getcoco.media;

import androidx.annotation.NonNull;

import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.containers.SimpleContainer;
import buzz.getcoco.media.containers.SimpleSyncContainer;
import buzz.getcoco.media.containers.SimpleVideoContainer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.ts.AdtsReader;
import com.google.android.exoplayer2.extractor.ts.ElementaryStreamReader;
import com.google.android.exoplayer2.extractor.ts.H264Reader;
import com.google.android.exoplayer2.extractor.ts.SeiReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.Collections;

/**
 * Reads a node's live stream: a run of simple containers, numbers big-endian.
 *
 * <ul>
 *   <li>Each container starts with the 4-byte signature of its class: "smca" (audio), "smcv"
 *       (video) or "smcs" (sync).
 *   <li>Audio and video: a header of {@link SimpleVideoContainer#HEADER_SIZE} bytes, that is the
 *       signature, the payload size (int), the presentation time in microseconds (long), flags
 *       (int; 1 = key frame) and 4 reserved bytes (0); then the payload. A video payload is one
 *       H.264 access unit in Annex-B, the first after a sync with the SPS and PPS before its
 *       slices; an audio payload is AAC in ADTS frames.
 *   <li>Sync: a header of {@link SimpleSyncContainer#HEADER_SIZE} bytes, that is the signature and
 *       the payload size (int); then that many bytes with no media. A node sends one each time its
 *       stream (re)starts: the readers are reset there, so that nothing from before a drop is
 *       joined to what follows.
 * </ul>
 *
 * <p>The stream is live and can't be seeked.
 */
public final class StreamExtractor implements Extractor {

    /**
     * Bit 0 of the container flags; the readers get it as the random-access indicator.
     */
    public static final int FLAG_KEY_FRAME = 1;

    /**
     * Sized for the audio and video header: 4 signature + 4 size + 8 time + 4 flags + 4 reserved =
     * 24 bytes. The sync header reuses the same buffer.
     */
    private final ParsableByteArray header = new ParsableByteArray(SimpleVideoContainer.HEADER_SIZE);
    private final ParsableByteArray payload = new ParsableByteArray();
    private final ElementaryStreamReader audioReader = new AdtsReader(/* exposeId3= */ false);
    private final ElementaryStreamReader videoReader =
            new H264Reader(new SeiReader(Collections.emptyList()), /* allowNonIdrKeyframes= */ false,
                    /* detectAccessUnits= */ true);

    @Override
    public boolean sniff(@NonNull ExtractorInput input) throws IOException {
        // Only the signature is peeked, so sniffing consumes no input.
        header.reset(SimpleContainer.SIGNATURE_LENGTH);
        input.peekFully(header.getData(), 0, SimpleContainer.SIGNATURE_LENGTH);
        int signature = header.readInt();
        // The shift drops the last byte, the class letter; the remaining three must be the shared
        // base, and the whole int one of the three known signatures.
        return SimpleContainer.BASE_SIGNATURE_INT24 == signature >>> 8 && isKnown(signature);
    }

    @Override
    public void init(@NonNull ExtractorOutput output) {
        // Ids start at 0 and step by 1, so video, created first, gets track 0 and audio gets track
        // 1.
        TsPayloadReader.TrackIdGenerator idGenerator = new TsPayloadReader.TrackIdGenerator(0, 1);
        videoReader.createTracks(output, idGenerator);
        audioReader.createTracks(output, idGenerator);
        // Both tracks exist even if a stream carries only one kind, and none are added later.
        output.endTracks();
        // Live: no seeking and an unknown duration.
        output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
    }

    @Override
    public int read(@NonNull ExtractorInput input, @NonNull PositionHolder seekPosition) throws IOException {
        header.reset(SimpleContainer.SIGNATURE_LENGTH);
        // With allowEndOfInput, an end exactly between containers ends cleanly; an end inside the
        // signature throws EOFException.
        if (!input.readFully(header.getData(), 0, SimpleContainer.SIGNATURE_LENGTH, true)) {
            return RESULT_END_OF_INPUT;
        }
        int signature = header.readInt();
        // Unknown containers can't be skipped because their size layout is unknown, so parsing
        // stops with an error.
        if (!isKnown(signature)) {
            throw ParserException.createForMalformedContainer(
                    "unknown container signature: 0x" + Integer.toHexString(signature), null);
        }
        if (SimpleSyncContainer.SIGNATURE == signature) {
            readHeader(input, SimpleSyncContainer.HEADER_SIZE);
            // The size sits right after the signature; the sync payload carries no media and is
            // skipped.
            input.skipFully(header.readInt());
            // Resets both readers, so a partial frame from before the restart is not joined to
            // what follows.
            seek(input.getPosition(), 0);
            return RESULT_CONTINUE;
        }
        // Audio and video share one header layout, so the video header size serves both.
        readHeader(input, SimpleVideoContainer.HEADER_SIZE);
        int size = header.readInt();
        long timeUs = header.readLong();
        int flags = header.readInt();
        payload.reset(size);
        // Without allowEndOfInput, an input that ends inside a payload throws EOFException.
        input.readFully(payload.getData(), 0, size);

        // Sync returned earlier and unknown signatures threw, so anything not audio is video.
        ElementaryStreamReader reader = SimpleAudioContainer.SIGNATURE == signature ? audioReader : videoReader;
        reader.packetStarted(timeUs, 0 != (flags & FLAG_KEY_FRAME)
                ? TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR : 0);
        // One container is one packet: the whole payload goes in between packetStarted and
        // packetFinished.
        reader.consume(payload);
        reader.packetFinished();
        return RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {
        // The position is ignored; only the readers' partial state is dropped.
        audioReader.seek();
        videoReader.seek();
    }

    @Override
    public void release() {
        // Nothing is held.
    }

    /**
     * The signature is already in bytes 0..3 of the buffer, so only the rest of the header is
     * read. The position then skips to the first field after the signature.
     */
    private void readHeader(ExtractorInput input, int headerSize) throws IOException {
        header.reset(headerSize);
        input.readFully(header.getData(), SimpleContainer.SIGNATURE_LENGTH,
                headerSize - SimpleContainer.SIGNATURE_LENGTH);
        header.setPosition(SimpleContainer.SIGNATURE_LENGTH);
    }

    private static boolean isKnown(int signature) {
        return SimpleAudioContainer.SIGNATURE == signature
                || SimpleVideoContainer.SIGNATURE == signature
                || SimpleSyncContainer.SIGNATURE == signature;
    }

    /** Makes one StreamExtractor for each source. */
    public static final class Factory implements ExtractorsFactory {
        public Factory() {
        }

        @NonNull
        @Override
        public Extractor[] createExtractors() {
            // A new extractor for every call, because each one holds its readers' state.
            return new Extractor[]{new StreamExtractor()};
        }
    }
}
