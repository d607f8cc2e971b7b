/*
 * Tests StreamExtractor, which reads a run of containers and hands their samples to
 * ExtractorOutput tracks. NodeMedia.container builds each one from a signature, a time, flags and
 * a payload. The helpers feed the bytes through a DefaultExtractorInput over a ByteArrayDataSource
 * and keep only the sample times, which show which frames come out and when. The cases are
 * sniffing the three signatures, a sync container resetting the readers, audio timing, and failure
 * on an unknown signature.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.containers.SimpleVideoContainer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamExtractorTest {

    /** Keeps the sample times that the extractor's tracks output. */
    private static final class SampleTimes implements ExtractorOutput, TrackOutput {
        final List<Long> timesUs = new ArrayList<>();

        @NonNull
        @Override
        public TrackOutput track(int id, int type) {
            return this;
        }

        @Override
        public void endTracks() {
        }

        @Override
        public void seekMap(@NonNull SeekMap seekMap) {
        }

        @Override
        public void format(@NonNull Format format) {
        }

        @Override
        public int sampleData(@NonNull DataReader input, int length, boolean allowEndOfInput, int part)
                throws IOException {
            // Reads the sample bytes into a throwaway array and returns the count, so the
            // extractor carries on with whatever is left.
            return input.read(new byte[length], 0, length);
        }

        @Override
        public void sampleData(@NonNull ParsableByteArray data, int length, int part) {
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData) {
            timesUs.add(timeUs);
        }
    }

    /**
     * The input's length is left as C.LENGTH_UNSET, so the extractor runs until the data source
     * reports the end.
     */
    private static ExtractorInput input(byte[] data) throws IOException {
        ByteArrayDataSource dataSource = new ByteArrayDataSource(data);
        dataSource.open(new DataSpec(android.net.Uri.EMPTY));
        return new DefaultExtractorInput(dataSource, 0, C.LENGTH_UNSET);
    }

    /**
     * Calls init, then read until RESULT_END_OF_INPUT, and returns every sample time that was put
     * out.
     */
    private static List<Long> extract(byte[] data) throws IOException {
        StreamExtractor extractor = new StreamExtractor();
        SampleTimes output = new SampleTimes();
        extractor.init(output);
        ExtractorInput input = input(data);
        while (extractor.read(input, new PositionHolder()) != Extractor.RESULT_END_OF_INPUT) {
            // Reads on to the end.
        }
        return output.timesUs;
    }

    /**
     * Frame n is timed at n × VIDEO_FRAME_US and flagged as a key frame; the boolean given to
     * accessUnit is true only for frame 0.
     */
    private static byte[] video(int frame) {
        return NodeMedia.container(SimpleVideoContainer.SIGNATURE, frame * NodeMedia.VIDEO_FRAME_US,
                StreamExtractor.FLAG_KEY_FRAME, NodeMedia.accessUnit(frame, frame == 0));
    }

    @Test
    public void sniffTakesTheThreeContainerSignaturesOnly() throws IOException {
        // smca, smcv and smcs are accepted; changing the last letter (smcx) or the first letter
        // (xmcv) is refused.
        for (String signature : new String[]{"smca", "smcv", "smcs"}) {
            assertTrue(signature, new StreamExtractor().sniff(input(signature.getBytes(StandardCharsets.US_ASCII))));
        }
        for (String signature : new String[]{"smcx", "xmcv"}) {
            assertFalse(signature, new StreamExtractor().sniff(input(signature.getBytes(StandardCharsets.US_ASCII))));
        }
    }

    @Test
    public void syncResetsTheReadersAndSkipsItsPayload() throws IOException {
        // A frame is put out once the picture after the next one starts: without the sync, frames
        // 0 and 1 of 4 are put out; the sync drops frame 0.
        assertArrayEquals(new Long[]{0L, 40_000L},
                extract(NodeMedia.concat(video(0), video(1), video(2), video(3))).toArray(new Long[0]));
        // 40,000 µs is frame 1's time, 1 × VIDEO_FRAME_US, so frame 1 is the only frame left once
        // the sync comes between frames 0 and 1.
        assertArrayEquals(new Long[]{40_000L}, extract(NodeMedia.concat(video(0),
                NodeMedia.syncContainer(), video(1), video(2), video(3))).toArray(new Long[0]));
    }

    @Test
    public void audioSamplesTakeTheContainerTime() throws IOException {
        // An audio container at 123,456 µs holding one ADTS frame gives a first sample at exactly
        // 123,456 µs.
        assertEquals(123_456L, (long) extract(NodeMedia.container(SimpleAudioContainer.SIGNATURE, 123_456,
                0, NodeMedia.adtsFrame())).get(0));
    }

    @Test
    public void anUnknownSignatureIsAParserException() {
        // A container whose signature is none of the three known ones makes read throw
        // ParserException.
        byte[] unknown = NodeMedia.container(0x736d6378, 0, 0, new byte[4]);
        assertThrows(ParserException.class, () -> extract(unknown));
    }
}
