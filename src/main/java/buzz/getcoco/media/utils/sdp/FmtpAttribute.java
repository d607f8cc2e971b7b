package buzz.getcoco.media.utils.sdp;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;

/**
 * Represents a RTP fmtp attribute.
 */
public final class FmtpAttribute {

  public final String format;
  public final ImmutableMap<String, String> parameters;

  public FmtpAttribute(String format, ImmutableMap<String, String> parameters) {
    this.format = format;
    this.parameters = parameters;
  }

  /**
   * Parses the MIME parameter value out of an fmtp attribute value.
   *
   * <p>The attribute value is expected to be on the form:
   *
   * <ul>
   *   <li>{@code <format> <parameter_value>} (with the media type omitted).
   * </ul>
   *
   * @param fmtpAttributeValue The fmtp attribute value to parse.
   * @return The parsed fmtp attribute.
   */
  @NonNull
  public static FmtpAttribute parse(@NonNull String fmtpAttributeValue) {
    // Example: "96 a=1; b=2" gives format "96" and parameters {a=1, b=2}. A value with no space
    // fails the argument check.
    String[] fmtpComponents = Util.splitAtFirst(fmtpAttributeValue, " ");
    Assertions.checkArgument(fmtpComponents.length == 2, fmtpAttributeValue);
    // At most one space may follow each semicolon. Trailing empty pieces are dropped, so "a=1;"
    // yields one parameter.
    String[] parameters = fmtpComponents[1].split(";\\s?", 0);

    ImmutableMap.Builder<String, String> formatParametersBuilder =
        new ImmutableMap.Builder<>();
    for (String parameter : parameters) {
      // A piece with no '=' gives a one-element array, so indexing [1] throws. A repeated name
      // makes build() throw.
      String[] parameterPair = Util.splitAtFirst(parameter, "=");
      formatParametersBuilder.put(parameterPair[0], parameterPair[1]);
    }

    return new FmtpAttribute(fmtpComponents[0], formatParametersBuilder.build());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FmtpAttribute)) {
      return false;
    }
    FmtpAttribute that = (FmtpAttribute) o;
    return Objects.equals(format, that.format) && Objects.equals(parameters, that.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(format, parameters);
  }

  @Override
  @NonNull
  public String toString() {
    return "FmtpAttribute{" +
            "format='" + format + '\'' +
            ", parameters=" + parameters +
            '}';
  }
}
