/*
 * Tests the SDP media description builder. rtpmap and fmtp attributes become lists of typed
 * attributes, while other attributes stay in a plain map, and two equal builds compare equal with
 * equal hashes. build throws IllegalStateException when a payload type has no rtpmap or its rtpmap
 * lacks the encoding/clock-rate part. RtpMapAttribute.parse throws ParserException for values that
 * don't follow the rtpmap form.
 */
package buzz.getcoco.media.utils.sdp;

import static buzz.getcoco.media.utils.sdp.MediaDescription.MEDIA_TYPE_VIDEO;
import static buzz.getcoco.media.utils.sdp.MediaDescription.RTP_AVP_PROFILE;
import static buzz.getcoco.media.utils.sdp.MediaDescription.SEND_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDescriptionTest {

    /**
     * Two payload types, 96 and 97, each with an rtpmap; only 96 has an fmtp. sendonly is a flag
     * attribute, so its value is empty.
     */
    private static MediaDescription.Builder videoBuilder() {
        return new MediaDescription.Builder(MEDIA_TYPE_VIDEO, 0, RTP_AVP_PROFILE, 96, 97)
                .addAttribute("rtpmap", "96 H264/90000")
                .addAttribute("rtpmap", "97 MPEG4-GENERIC/44100/2")
                .addAttribute("fmtp", "96 packetization-mode=1; profile-level-id=42e01f")
                .addAttribute(SEND_ONLY, "");
    }

    @Test
    public void buildsFromRtpmapAndFmtpAttributes() {
        MediaDescription description = videoBuilder().build();

        // 96's rtpmap has no third slash field, so its last value is C.INDEX_UNSET, while 97's
        // trailing /2 becomes 2.
        assertEquals(ImmutableList.of(new RtpMapAttribute(96, "H264", 90000, C.INDEX_UNSET),
                new RtpMapAttribute(97, "MPEG4-GENERIC", 44100, 2)), description.rtpMapAttributes);
        // The fmtp value is split at semicolons into key=value pairs, under format "96" kept as a
        // string.
        assertEquals(ImmutableList.of(new FmtpAttribute("96",
                ImmutableMap.of("packetization-mode", "1", "profile-level-id", "42e01f"))), description.fmtpAttributes);
        // rtpmap and fmtp entries do not stay in the plain attribute map; only sendonly remains
        // there.
        assertEquals(ImmutableMap.of(SEND_ONLY, ""), description.attributes);
        assertEquals(ImmutableList.of(96, 97), description.payloadType);
        // Two separate builds compare equal and hash alike, so equality is by value, not by
        // identity.
        assertEquals(videoBuilder().build(), description);
        assertEquals(videoBuilder().build().hashCode(), description.hashCode());
    }

    @Test
    public void buildFailsWithoutAWellFormedRtpmap() {
        assertThrows(IllegalStateException.class,
                () -> new MediaDescription.Builder(MEDIA_TYPE_VIDEO, 0, RTP_AVP_PROFILE, 96).build());
        assertThrows(IllegalStateException.class, () -> new MediaDescription.Builder(MEDIA_TYPE_VIDEO, 0,
                RTP_AVP_PROFILE, 96).addAttribute("rtpmap", "96 H264").build());
    }

    @Test
    public void rtpmapRejectsValuesNotOfItsForm() {
        // Each value breaks the form in one way: no encoding part, a non-numeric payload type, a
        // non-numeric clock rate, an empty encoding name, and one slash field too many.
        for (String value : new String[]{"96", "x H264/90000", "96 H264/x", "96 /90000", "96 H264/90000/2/1"}) {
            assertThrows(value, ParserException.class, () -> RtpMapAttribute.parse(value));
        }
    }
}
