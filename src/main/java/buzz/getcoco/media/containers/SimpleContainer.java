package buzz.getcoco.media.containers;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.Arrays;

/**
 * A simple container base. The container types extend this.
 */
public class SimpleContainer {
    public static final int SIGNATURE_LENGTH = 4;

    public static final int COMMON_SIGNATURE_LENGTH = 3;

    /**
     * The trailing zero is a placeholder that each container type overwrites with its own type
     * letter.
     */
    private static final byte[] BASE_SIGNATURE = {'s', 'm', 'c', 0};

    public static final int BASE_SIGNATURE_INT24;

    static {
        // Only the first COMMON_SIGNATURE_LENGTH bytes are read, so this value matches every
        // container type whatever its last byte is.
        BASE_SIGNATURE_INT24 = new ParsableByteArray(BASE_SIGNATURE).readInt24();
    }

    /**
     * Returns a copy of the base signature supported by this container stream.
     * That consists in a {@link #SIGNATURE_LENGTH} byte array with the values from 'smc\0'
     * The container types then set the last byte to build their own signature.
     */
    @NonNull
    protected static byte[] getBaseSignature() {
        // A fresh copy is returned so subclasses can set the last byte without changing
        // BASE_SIGNATURE.
        return Arrays.copyOf(BASE_SIGNATURE, SIGNATURE_LENGTH);
    }
}
