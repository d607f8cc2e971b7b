package buzz.getcoco.media;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.containers.SimpleSyncContainer;
import buzz.getcoco.media.containers.SimpleVideoContainer;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A node's media for the tests and the example: hand-made H.264 and AAC frames in simple
 * containers, a node that serves them from 127.0.0.1, and the device's decoders.
 */
final class NodeMedia {

    /** Baseline profile, level 3.0 (avc1.42C01E), 320x240, pic_order_cnt_type 2. */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x05, 0x07, (byte) 0xE4};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80};
    /** IDR slice headers with idr_pic_id 0 and 1, so that each frame starts a new picture. */
    static final byte[][] IDR_SLICES = {
            {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, (byte) 0xC0, 0x11, 0x22, 0x33},
            {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x82, 0x30, 0x11, 0x22, 0x33}};
    static final int SAMPLE_RATE = 44100;
    static final int CHANNELS = 2;
    /**
     * 40 ms per frame, 25 frames a second.
     */
    static final long VIDEO_FRAME_US = 40_000;
    /**
     * An AAC frame holds 1024 samples: 1024 * 1,000,000 / 44100 = 23219 µs after integer division.
     */
    static final long AUDIO_FRAME_US = 1024 * 1_000_000L / SAMPLE_RATE;

    private NodeMedia() {
    }

    /** One ADTS frame, AAC LC at 44100 Hz in stereo, with a few payload bytes. */
    static byte[] adtsFrame() {
        // A 7-byte ADTS header plus 4 payload bytes, 11 in all.
        int length = 7 + 4;
        // The 13-bit frame length is spread over three bytes. For 11: 11 >> 11 = 0, 11 >> 3 = 1,
        // and (11 & 7) << 5 = 0x60, or'ed with 0x1F gives 0x7F.
        return new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (length >> 11)),
                (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC, 0x21, 0x10, 0x04, 0x60};
    }

    /** An access unit: an IDR slice, after the SPS and PPS in the first one after a sync. */
    static byte[] accessUnit(int index, boolean first) {
        // index % 2 alternates the two slices, so neighbouring frames differ in idr_pic_id.
        return first ? concat(SPS, PPS, IDR_SLICES[index % 2]) : IDR_SLICES[index % 2];
    }

    static byte[] container(int signature, long timeUs, int flags, byte[] payload) {
        // Same layout StreamExtractor reads: signature, size, time, flags, then a reserved 0.
        return ByteBuffer.allocate(SimpleVideoContainer.HEADER_SIZE + payload.length)
                .putInt(signature).putInt(payload.length).putLong(timeUs).putInt(flags).putInt(0)
                .put(payload).array();
    }

    static byte[] syncContainer() {
        // Three filler bytes that the extractor skips.
        return ByteBuffer.allocate(SimpleSyncContainer.HEADER_SIZE + 3)
                .putInt(SimpleSyncContainer.SIGNATURE).putInt(3).put(new byte[]{1, 2, 3}).array();
    }

    /** A sync container, then audio and video containers from fromUs to toUs in time order. */
    static byte[] media(long fromUs, long toUs) {
        List<byte[]> containers = new ArrayList<>();
        // Each connection starts with a sync, so the extractor resets its readers at every
        // reconnect.
        containers.add(syncContainer());
        long audioUs = fromUs;
        long videoUs = fromUs;
        // Runs until both kinds reach toUs, so the last frame of each kind starts just before
        // toUs.
        while (audioUs < toUs || videoUs < toUs) {
            // Ties go to audio. From 0: audio 0, video 0, audio 23219, video 40000, audio 46438,
            // and so on.
            if (audioUs <= videoUs) {
                containers.add(container(SimpleAudioContainer.SIGNATURE, audioUs, 0, adtsFrame()));
                audioUs += AUDIO_FRAME_US;
            } else {
                // Every video frame is flagged as a key frame, since every slice is an IDR slice.
                containers.add(container(SimpleVideoContainer.SIGNATURE, videoUs, StreamExtractor.FLAG_KEY_FRAME,
                        accessUnit((int) (videoUs / VIDEO_FRAME_US), videoUs == fromUs)));
                videoUs += VIDEO_FRAME_US;
            }
        }
        return concat(containers.toArray(new byte[0][]));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * A node on 127.0.0.1: its i-th connection gets connections[i]; each but the last is then
     * dropped, the last is kept open.
     */
    static ServerSocket serve(byte[]... connections) throws IOException {
        // Port 0 takes any free port; the socket listens on loopback only, with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            List<Socket> open = new ArrayList<>();
            try {
                for (int i = 0; i < connections.length; i++) {
                    Socket socket = server.accept();
                    OutputStream out = socket.getOutputStream();
                    out.write(connections[i]);
                    out.flush();
                    // Every connection but the last is closed after its data, which the client
                    // sees as a drop.
                    if (i < connections.length - 1) {
                        socket.close();
                    } else {
                        // Kept in the list so the last connection stays open after its data.
                        open.add(socket);
                    }
                }
                // Blocks until the server socket is closed, which throws and ends the thread.
                server.accept();
            } catch (IOException e) {
                // The server was closed.
            }
        }, "node server");
        // A daemon, so the blocked accept doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** The device's part: decoders for video/avc and audio/mp4a-latm that pass data through. */
    static void registerDecoders() {
        // Cleared so that MediaCodecUtil sees the decoders added below even if it was queried
        // before.
        MediaCodecUtil.clearDecoderInfoCache();
        addDecoder("test.avc", MediaFormat.createVideoFormat("video/avc", 320, 240),
                new MediaCodecInfo.CodecProfileLevel[]{profileLevel(
                        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel3)},
                new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        addDecoder("test.aac", MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, CHANNELS),
                new MediaCodecInfo.CodecProfileLevel[0], null);
    }

    private static MediaCodecInfo.CodecProfileLevel profileLevel(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private static void addDecoder(String name, MediaFormat format, MediaCodecInfo.CodecProfileLevel[] levels,
                                   int[] colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(colorFormats).build())
                .build());
        // The codec copies each input buffer to the output unchanged; both buffers hold 100,000
        // bytes.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** Lets ms pass on Robolectric's clock, with the other threads running in between. */
    static void idle(long ms) throws InterruptedException {
        // Steps of 10 ms. The 2 ms real sleep lets the loader and server threads run, so
        // idle(3000) takes 300 steps and about 600 ms of real sleep.
        for (long passed = 0; passed < ms; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
