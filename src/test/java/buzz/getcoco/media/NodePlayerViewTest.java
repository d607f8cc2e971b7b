/*
 * Tests NodePlayerView under Robolectric against real ExoPlayer instances built on the main
 * looper. The tests cover playing a node's media end to end, the rules of bindToNode, the mute box
 * and debug line in the controls, and the layouts behind the generated view bindings. Each view is
 * built from an attribute set that switches the debug text view on or off. The view must have a
 * player set before bindToNode will accept a node, and each test that makes a player releases it
 * at the end.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import buzz.getcoco.media.databinding.LayoutParticipantViewBinding;
import buzz.getcoco.media.databinding.ParticipantControlsViewBinding;
import buzz.getcoco.media.databinding.ParticipantPlayerViewBinding;
import buzz.getcoco.media.ui.NodePlayerControlView;
import buzz.getcoco.media.ui.NodePlayerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Tracks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodePlayerViewTest {

    /**
     * Rebuilt before every test; every view and player in the tests is created on it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The theme has to be set between get() and setup(), before the activity is created, for
        // the views built on this activity to pick it up.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        activity = controller.get();
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar);
        controller.setup();
    }

    /**
     * Uses the two-argument constructor so that enable_debug_text_view is read as it would be from
     * XML; the boolean is passed in its string form.
     */
    private NodePlayerView playerView(boolean debugTextViewEnabled) {
        return new NodePlayerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.enable_debug_text_view, String.valueOf(debugTextViewEnabled)).build());
    }

    /**
     * Running the player on the main looper lets Robolectric's shadow of that looper run the
     * player's queued work on the test thread.
     */
    private ExoPlayer player() {
        return new ExoPlayer.Builder(activity).setLooper(Looper.getMainLooper()).build();
    }

    /**
     * Plays a node end to end: the node's stream reads media served over local TCP, and after the
     * idle the player must be READY with one video and one audio track group.
     */
    @Test
    public void playsANodeThroughTheView() throws Exception {
        NodeMedia.registerDecoders();
        // The node's stream factory connects a new TcpStream to the port of the server socket that
        // NodeMedia.serve returns.
        ServerSocket server = NodeMedia.serve(NodeMedia.media(0, 4_000_000));
        Node node = new Node(new Node.Id("n1"), () -> new TcpStream("127.0.0.1", server.getLocalPort()));
        NodePlayerView view = playerView(false);
        ExoPlayer player = player();

        view.setPlayer(player);
        // A surface backed by a throwaway SurfaceTexture gives the video renderer somewhere to
        // render.
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));
        view.bindToNode(node);
        NodeMedia.idle(3_000);

        assertEquals(ExoPlayer.STATE_READY, player.getPlaybackState());
        List<Format> formats = new ArrayList<>();
        // Takes the first format of each track group in the order the player lists them; the
        // asserts below expect video first and audio second.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            formats.add(group.getTrackFormat(0));
        }
        assertEquals(2, formats.size());
        assertEquals("video/avc", formats.get(0).sampleMimeType);
        assertEquals(320, formats.get(0).width);
        assertEquals(240, formats.get(0).height);
        assertEquals("audio/mp4a-latm", formats.get(1).sampleMimeType);
        assertEquals(NodeMedia.SAMPLE_RATE, formats.get(1).sampleRate);
        assertEquals(NodeMedia.CHANNELS, formats.get(1).channelCount);
        player.release();
        server.close();
    }

    /**
     * bindToNode throws IllegalStateException while no player is set. Binding the same node twice
     * keeps the current MediaItem, but after the player is cleared and set again, the same node
     * gets a new item.
     */
    @Test
    public void bindToNodeNeedsAPlayerAndSetsEachNodeOnce() {
        NodePlayerView view = playerView(false);
        // Port 1 is only there to give the stream an address; this test checks the media item that
        // binding sets, not what plays.
        Node node = new Node(new Node.Id("n2"), () -> new TcpStream("127.0.0.1", 1));
        assertThrows(IllegalStateException.class, () -> view.bindToNode(node));

        ExoPlayer player = player();
        view.setPlayer(player);
        view.bindToNode(node);
        MediaItem first = player.getCurrentMediaItem();
        // The item's URI is the node id's URI, so a node always maps to the same URI.
        assertEquals(node.getId().toUri(), first.localConfiguration.uri);
        view.bindToNode(node);
        // assertSame rather than assertEquals: a second bind of the same node must leave the very
        // same MediaItem object in place.
        assertSame(first, player.getCurrentMediaItem());

        // Clearing the player and setting it again must make the view forget its bound node, so
        // the next bind sets a fresh item.
        view.setPlayer(null);
        view.setPlayer(player);
        view.bindToNode(node);
        assertNotSame(first, player.getCurrentMediaItem());
        player.release();
    }

    @Test
    public void muteBoxSetsTheVolumeAndTheDebugLineShowsWhenEnabled() {
        NodePlayerView view = playerView(true);
        ExoPlayer player = player();
        view.setPlayer(player);
        // The mute box sits inside the view's controls and starts checked, as the layout test
        // shows. So the first click unchecks it and drops the volume to 0, and the second click
        // puts it back to 1.
        CheckBox mute = view.findViewById(R.id.participant_mute);
        mute.performClick();
        // A delta of 0 demands the exact volume.
        assertEquals(0f, player.getVolume(), 0f);
        mute.performClick();
        assertEquals(1f, player.getVolume(), 0f);

        TextView debug = view.findViewById(R.id.tv_debug_info);
        assertEquals(View.VISIBLE, debug.getVisibility());
        // With the attribute true, the debug line is visible as soon as a player is set, and its
        // text includes a playbackState entry.
        assertTrue(debug.getText().toString().contains("playbackState"));

        NodePlayerView quiet = playerView(false);
        quiet.setPlayer(player);
        // With the attribute false, the debug line stays GONE even once a player is set.
        assertEquals(View.GONE, quiet.<TextView>findViewById(R.id.tv_debug_info).getVisibility());
        player.release();
    }

    /**
     * The debug line must follow only the current player: changes to a replaced player must not
     * reach it. After onPause and onResume, it must pick up the current player's changes again.
     */
    @Test
    public void debugLineFollowsTheCurrentPlayerAndResumes() {
        NodePlayerView view = playerView(true);
        TextView debug = view.findViewById(R.id.tv_debug_info);
        ExoPlayer old = player();
        ExoPlayer current = player();
        view.setPlayer(old);
        view.setPlayer(current);
        // idle() runs the queued main-looper work, so any listener still on the old player would
        // have rewritten the text before the assert.
        old.setPlayWhenReady(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The text itself is the failure message, so a failed run shows what the line held.
        assertTrue(debug.getText().toString(), debug.getText().toString().contains("playWhenReady:false"));

        NodePlayerView resumed = playerView(true);
        TextView resumedDebug = resumed.findViewById(R.id.tv_debug_info);
        resumed.setPlayer(current);
        // Pausing and then resuming must leave the view listening again, so the later
        // playWhenReady change shows up in the text.
        resumed.onPause();
        resumed.onResume();
        current.setPlayWhenReady(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resumedDebug.getText().toString(), resumedDebug.getText().toString().contains("playWhenReady:true"));
        old.release();
        current.release();
    }

    /**
     * Checks that the inflated layouts hold views of the types and places that the generated
     * bindings and NodePlayerView expect.
     */
    @Test
    public void layoutsHoldWhatTheBindingsBind() {
        NodePlayerView view = playerView(true);
        View controller = view.findViewById(R.id.exo_controller);
        assertTrue(controller instanceof NodePlayerControlView);
        assertTrue(controller.findViewById(R.id.participant_mute) instanceof CheckBox);
        assertTrue(controller.findViewById(R.id.tv_debug_info) instanceof TextView);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // pvPreview's direct parent in the player view layout must be a ConstraintLayout.
        assertTrue(ParticipantPlayerViewBinding.inflate(inflater).pvPreview.getParent() instanceof ConstraintLayout);
        ParticipantControlsViewBinding controls = ParticipantControlsViewBinding.inflate(inflater);
        // As inflated, the controls layout has the mute box checked and the debug line gone.
        assertTrue(controls.participantMute.isChecked());
        assertEquals(View.GONE, controls.tvDebugInfo.getVisibility());
        FrameLayout parent = new FrameLayout(activity);
        // Inflating with a parent attaches the layout to it, with the controller as a direct child
        // of that parent.
        assertSame(parent, LayoutParticipantViewBinding.inflate(inflater, parent).exoController.getParent());

        // Binding a view that lacks the controls' children fails with a NullPointerException; its
        // message ends with the resource name of exo_controls_background.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> ParticipantControlsViewBinding.bind(new ConstraintLayout(activity)));
        assertTrue(missing.getMessage(), missing.getMessage().endsWith("id/exo_controls_background"));
    }
}
