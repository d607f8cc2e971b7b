package buzz.getcoco.media.containers;

import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * A simple container for video streams. Its signature is the base signature with 'v' as the
 * last byte.
 */
public final class SimpleVideoContainer extends SimpleContainer {

    public static final int HEADER_SIZE = 24;
    public static final int SIGNATURE;

    static {
        // Writing into a copy keeps the shared base signature intact for the other container
        // types.
        final ParsableByteArray parsableSignature = new ParsableByteArray(SimpleContainer.getBaseSignature());
        parsableSignature.getData()[COMMON_SIGNATURE_LENGTH] = 'v';
        // Big-endian read, so SIGNATURE holds 's','m','c','v' from the high byte down.
        SIGNATURE = parsableSignature.readInt();
    }

    private SimpleVideoContainer() {
        // Prevents instantiation
    }
}
