package buzz.getcoco.media.containers;

import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * A simple container for audio streams. Its signature is the base signature with 'a' as the
 * last byte.
 */
public final class SimpleAudioContainer extends SimpleContainer {

    public static final int HEADER_SIZE = 24;
    public static final int SIGNATURE;

    static {
        // getBaseSignature returns a copy, so writing the last byte here leaves the shared base
        // bytes untouched for the other container types.
        final ParsableByteArray parsableSignature = new ParsableByteArray(SimpleContainer.getBaseSignature());
        parsableSignature.getData()[COMMON_SIGNATURE_LENGTH] = 'a';
        // readInt is big-endian, so SIGNATURE holds 's','m','c','a' from the high byte down.
        SIGNATURE = parsableSignature.readInt();
    }

    private SimpleAudioContainer() {
        // Prevents instantiation
    }
}
