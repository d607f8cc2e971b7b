package buzz.getcoco.media.utils.sdp;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.Util;

import java.util.Objects;

/**
 * Represents a RTP rtpmap attribute.
 */
public final class RtpMapAttribute {

  /**
   * The RTP payload type number, the text before the first space.
   */
  public final int payloadType;
  public final String mediaEncoding;
  /**
   * Units per second of the RTP timestamp, e.g. 44100 or 90000.
   */
  public final int clockRate;
  /**
   * The encoding parameters, or {@link C#INDEX_UNSET} when the value has none.
   */
  public final int encodingParameters;

  public RtpMapAttribute(int payloadType, String mediaEncoding, int clockRate,
      int encodingParameters) {
    this.payloadType = payloadType;
    this.mediaEncoding = mediaEncoding;
    this.clockRate = clockRate;
    this.encodingParameters = encodingParameters;
  }

  /**
   * Parses an rtpmap attribute value.
   *
   * <p>The attribute value is expected to be on the form (RFC 4566):
   *
   * <ul>
   *   <li>{@code <payload type> <encoding name>/<clock rate>[/<encoding parameters>]}.
   * </ul>
   *
   * @param rtpmapString The rtpmap attribute value to parse.
   * @return The parsed rtpmap attribute.
   * @throws ParserException If the value is not of that form.
   */
  @NonNull
  public static RtpMapAttribute parse(@NonNull String rtpmapString) throws ParserException {
    // Example: "97 MPEG4-GENERIC/44100/2" gives payload type 97, encoding MPEG4-GENERIC, clock
    // rate 44100 and encoding parameters 2.
    String[] rtpmapInfo = Util.splitAtFirst(rtpmapString, " ");
    // A value with no space has no payload type, so it is rejected.
    if (rtpmapInfo.length != 2) {
      throw ParserException.createForMalformedManifest(rtpmapString, /* cause= */ null);
    }
    // Only the part after the space is trimmed. The payload type text before it is parsed as it
    // is, so " 97 X/1" fails on an empty number.
    String[] mediaInfo = Util.split(rtpmapInfo[1].trim(), "/");
    // Needs an encoding name and a clock rate, with at most one more part; "PCMU" alone or
    // "a/1/2/3" is rejected.
    if (mediaInfo.length < 2 || mediaInfo.length > 3 || mediaInfo[0].isEmpty()) {
      throw ParserException.createForMalformedManifest(rtpmapString, /* cause= */ null);
    }
    try {
      return new RtpMapAttribute(
          Integer.parseInt(rtpmapInfo[0]),
          mediaInfo[0],
          Integer.parseInt(mediaInfo[1]),
          mediaInfo.length == 3 ? Integer.parseInt(mediaInfo[2]) : C.INDEX_UNSET);
    } catch (NumberFormatException e) {
      // A non-numeric or out-of-int-range payload type, clock rate or encoding parameter ends up
      // here, with the NumberFormatException as cause. So does an empty last part such as
      // "PCMU/8000/".
      throw ParserException.createForMalformedManifest(rtpmapString, e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RtpMapAttribute)) {
      return false;
    }
    RtpMapAttribute that = (RtpMapAttribute) o;
    // All four fields take part, and hashCode uses the same ones.
    return payloadType == that.payloadType
        && clockRate == that.clockRate
        && encodingParameters == that.encodingParameters
        && Objects.equals(mediaEncoding, that.mediaEncoding);
  }

  @Override
  public int hashCode() {
    return Objects.hash(payloadType, mediaEncoding, clockRate, encodingParameters);
  }

  @Override
  @NonNull
  public String toString() {
    return "RtpMapAttribute{" +
            "payloadType=" + payloadType +
            ", mediaEncoding='" + mediaEncoding + '\'' +
            ", clockRate=" + clockRate +
            ", encodingParameters=" + encodingParameters +
            '}';
  }
}
