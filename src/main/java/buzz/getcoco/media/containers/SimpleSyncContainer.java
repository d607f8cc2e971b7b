package buzz.getcoco.media.containers;

import com.google.android.exoplayer2.util.ParsableByteArray;

/** A simple container for synchronization data. Its signature ends with 's'. */
public final class SimpleSyncContainer extends SimpleContainer {

    public static final int HEADER_SIZE = 8;
    public static final int SIGNATURE;

    static {
        // The copy keeps the base bytes shared by the other containers unchanged.
        final ParsableByteArray parsableSignature = new ParsableByteArray(SimpleContainer.getBaseSignature());
        parsableSignature.getData()[COMMON_SIGNATURE_LENGTH] = 's';
        // Big-endian read, so the low byte of SIGNATURE is 's'.
        SIGNATURE = parsableSignature.readInt();
    }

    private SimpleSyncContainer() {
        // Prevents instantiation
    }
}
