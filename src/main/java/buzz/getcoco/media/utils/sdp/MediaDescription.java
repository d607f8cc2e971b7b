package buzz.getcoco.media.utils.sdp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.Assertions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable description of one SDP media section: the media line fields plus its attributes, with
 * rtpmap and fmtp values parsed. Instances come only from Builder.
 */
public final class MediaDescription {
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String RTP_AVP_PROFILE = "RTP/AVP";
    public static final String SEND_ONLY = "sendonly";
    public static final String RECV_ONLY = "recvonly";
    public static final String SEND_RECV = "sendrecv";
    public static final String INACTIVE = "inactive";

    /**
     * Source-retained marker with no members. It lists no allowed values and checks nothing.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
    }

    public final String mediaType;
    public final int port;
    public final String transportProtocol;
    public final int bitrate;

    @Nullable
    public final String mediaTitle;
    @Nullable
    public final String connection;
    @Nullable
    public final String key;

    public final ImmutableMap<String, String> attributes;
    public final ImmutableList<RtpMapAttribute> rtpMapAttributes;
    public final ImmutableList<FmtpAttribute> fmtpAttributes;
    /**
     * Payload types in the order given to the Builder. The list may be empty.
     */
    public final ImmutableList<Integer> payloadType;

    /**
     * A builder for {@link MediaDescription} instances.
     */
    public static final class Builder {

        private final ImmutableMap.Builder<String, String> attributesBuilder;
        private final ImmutableList.Builder<RtpMapAttribute> outOfBandRtpMapBuilder;
        private final ImmutableList.Builder<FmtpAttribute> outOfBandFmtpBuilder;
        /**
         * Raw rtpmap and fmtp values from addAttribute(), parsed only in build(). The out-of-band
         * builders above already hold parsed objects.
         */
        private final ImmutableList.Builder<String> rtpMapBuilder;
        private final ImmutableList.Builder<String> fmtpBuilder;
        private final ImmutableList<Integer> payloadType;

        private final String mediaType;
        private final int port;
        private final String transportProtocol;
        private int bitrate;

        @Nullable
        private String mediaTitle;
        @Nullable
        private String connection;
        @Nullable
        private String key;

        /**
         * Creates a new builder instance.
         *
         * @param mediaType         The SDP media type. One of {@link MediaDescription#MEDIA_TYPE_AUDIO} or
         *                          {@link MediaDescription#MEDIA_TYPE_VIDEO}.
         * @param port              The port associated with the media description (which may not be used depending on
         *                          the connection information).
         * @param transportProtocol The transport protocol. For example, {@link MediaDescription#RTP_AVP_PROFILE}.
         * @param payloadTypes      The payload types.
         */
        public Builder(String mediaType, int port, String transportProtocol, int... payloadTypes) {
            // Copies the varargs into an immutable list and keeps their order. Passing no payload
            // types yields an empty list.
            ImmutableList.Builder<Integer> payloadTypeList = new ImmutableList.Builder<>();
            for (int pt : payloadTypes) {
                payloadTypeList.add(pt);
            }
            this.payloadType = payloadTypeList.build();

            this.mediaType = mediaType;
            this.port = port;
            this.transportProtocol = transportProtocol;

            attributesBuilder = new ImmutableMap.Builder<>();
            fmtpBuilder = new ImmutableList.Builder<>();
            rtpMapBuilder = new ImmutableList.Builder<>();
            outOfBandRtpMapBuilder = new ImmutableList.Builder<>();
            outOfBandFmtpBuilder = new ImmutableList.Builder<>();

            // -1 marks the bitrate as unset.
            bitrate = -1;
        }

        /**
         * Sets the media title.
         *
         * @param mediaTitle The media title, or null if not set.
         * @return This builder.
         */
        public MediaDescription.Builder setMediaTitle(
                String mediaTitle) {
            this.mediaTitle = mediaTitle;
            return this;
        }

        /**
         * Sets the connection data.
         *
         * @param connection Connection data {@code c=}, or null if not set.
         * @return This builder.
         */
        public MediaDescription.Builder setConnection(
                String connection) {
            this.connection = connection;
            return this;
        }

        /**
         * Sets the bitrate.
         *
         * @param bitrate The bitrate, or -1 if not set.
         * @return This builder.
         */
        public MediaDescription.Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * Sets the encryption key.
         *
         * @param key The encryption key {@code k=}, or null if not set.
         * @return This builder.
         */
        public MediaDescription.Builder setKey(String key) {
            this.key = key;
            return this;
        }

        /**
         * Adds attributes.
         *
         * @param attributes Map of attributes: {@code (attribute-name, attribute-value)}.
         * @return This builder.
         */
        public MediaDescription.Builder addAttributes(@NonNull Map<String, String> attributes) {
            // Each entry goes through addAttribute(), so rtpmap and fmtp keys are sent to their
            // lists. Entries are added in the map's iteration order.
            attributes.forEach(this::addAttribute);
            return this;
        }

        /**
         * Adds an out-of-band RtpMapAttribute.
         *
         * @param rtpMapAttribute The RtpMapAttribute.
         * @return This builder.
         */
        public MediaDescription.Builder addRtpMapAttribute(@NonNull RtpMapAttribute rtpMapAttribute) {
            outOfBandRtpMapBuilder.add(rtpMapAttribute);
            return this;
        }

        /**
         * Adds an out-of-band FmtpAttribute.
         *
         * @param fmtpAttribute The FmtpAttribute.
         * @return This builder.
         */
        public MediaDescription.Builder addFmtpAttribute(@NonNull FmtpAttribute fmtpAttribute) {
            outOfBandFmtpBuilder.add(fmtpAttribute);
            return this;
        }

        /**
         * Adds an attribute.
         *
         * <p>If the {@code attributeName} is {@code rtpmap} or {@code fmtp}, the {@code attributeValue}
         * is parsed as a {@link RtpMapAttribute} and {@link FmtpAttribute} respectively.
         *
         * @param attributeName  The attribute name.
         * @param attributeValue The attribute value.
         * @return This builder.
         */
        public MediaDescription.Builder addAttribute(String attributeName, String attributeValue) {
            // rtpmap and fmtp may repeat within a media section, so they are kept in lists. Other
            // names go to a map, where a repeated name makes build() throw.
            if ("rtpmap".equals(attributeName)) {
                rtpMapBuilder.add(attributeValue);
            } else if ("fmtp".equals(attributeName)) {
                fmtpBuilder.add(attributeValue);
            } else {
                attributesBuilder.put(attributeName, attributeValue);
            }
            return this;
        }

        /**
         * Returns an instance initialized with the values from this builder.
         */
        @NonNull
        public MediaDescription build() {
            // Out-of-band attributes come first, followed by the parsed text values in the order
            // they were added.
            ImmutableList.Builder<RtpMapAttribute> rtpMapAttributesBuilder =
                    new ImmutableList.Builder<>();
            ImmutableList.Builder<FmtpAttribute> fmtpAttributesBuilder =
                    new ImmutableList.Builder<>();
            rtpMapAttributesBuilder.addAll(outOfBandRtpMapBuilder.build());
            fmtpAttributesBuilder.addAll(outOfBandFmtpBuilder.build());
            // A ParserException from an rtpmap value is rethrown unchecked. FmtpAttribute.parse
            // failures are not ParserException, so they propagate unchanged.
            try {
                for (String rtpMapAttribute : rtpMapBuilder.build()) {
                    rtpMapAttributesBuilder.add(RtpMapAttribute.parse(rtpMapAttribute));
                }
                for (String fmtpAttribute : fmtpBuilder.build()) {
                    fmtpAttributesBuilder.add(FmtpAttribute.parse(fmtpAttribute));
                }
            } catch (ParserException e) {
                throw new IllegalStateException(e);
            }

            // Each build() parses the stored values again, so the builder can be built again after
            // more adds.
            return new MediaDescription(this, attributesBuilder.build(), rtpMapAttributesBuilder.build(),
                    fmtpAttributesBuilder.build());
        }
    }

    private MediaDescription(
            MediaDescription.Builder builder,
            ImmutableMap<String, String> attributes,
            ImmutableList<RtpMapAttribute> rtpMapAttributes,
            ImmutableList<FmtpAttribute> fmtpAttributes) {
        // At least one rtpmap, out-of-band or parsed, is required; otherwise construction fails
        // with IllegalStateException. fmtp may be absent.
        Assertions.checkState(rtpMapAttributes.size() != 0);
        this.mediaType = builder.mediaType;
        this.port = builder.port;
        this.transportProtocol = builder.transportProtocol;
        this.payloadType = builder.payloadType;
        this.mediaTitle = builder.mediaTitle;
        this.connection = builder.connection;
        this.bitrate = builder.bitrate;
        this.key = builder.key;
        this.attributes = attributes;
        this.rtpMapAttributes = rtpMapAttributes;
        this.fmtpAttributes = fmtpAttributes;
    }

    /**
     * Compares every field. List order matters, so the same attributes added in a different order
     * are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaDescription)) {
            return false;
        }
        MediaDescription that = (MediaDescription) o;
        return port == that.port
                && bitrate == that.bitrate
                && Objects.equals(mediaType, that.mediaType)
                && Objects.equals(transportProtocol, that.transportProtocol)
                && Objects.equals(mediaTitle, that.mediaTitle)
                && Objects.equals(connection, that.connection)
                && Objects.equals(key, that.key)
                && Objects.equals(attributes, that.attributes)
                && Objects.equals(rtpMapAttributes, that.rtpMapAttributes)
                && Objects.equals(fmtpAttributes, that.fmtpAttributes)
                && Objects.equals(payloadType, that.payloadType);
    }

    /**
     * Hashes the same fields that equals() compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                mediaType,
                port,
                transportProtocol,
                bitrate,
                mediaTitle,
                connection,
                key,
                attributes,
                rtpMapAttributes,
                fmtpAttributes,
                payloadType);
    }

    @Override
    @NonNull
    public String toString() {
        return "MediaDescription{" +
                "mediaType='" + mediaType + '\'' +
                ", port=" + port +
                ", transportProtocol='" + transportProtocol + '\'' +
                ", bitrate=" + bitrate +
                ", mediaTitle='" + mediaTitle + '\'' +
                ", connection='" + connection + '\'' +
                ", key='" + key + '\'' +
                ", attributes=" + attributes +
                ", rtpMapAttributes=" + rtpMapAttributes +
                ", fmtpAttributes=" + fmtpAttributes +
                ", payloadType=" + payloadType +
                '}';
    }
}
