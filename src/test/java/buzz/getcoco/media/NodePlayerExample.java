/*
 * Plays a node end to end under Robolectric. It sets up an activity holding a NodePlayerView,
 * registers pass-through decoders, and serves two connections of media from a local server, the
 * first cut after 3 s of media. It then lets time pass and prints the player state, the tracks,
 * the debug line and the volume after two mute taps. Finally, it renders the view to a PNG. Each
 * step waits on NodeMedia.idle, which advances the main looper the player runs on.
 */
package buzz.getcoco.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import buzz.getcoco.media.ui.NodePlayerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Tracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.ServerSocket;

/**
 * Plays a node in a NodePlayerView, as a host app would: {@code mvn -B test -Dtest=NodePlayerExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NodePlayerExample {

    @Test
    public void playNode() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        // The theme is set before setup, so views created afterwards resolve its attributes.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar);
        controller.setup();
        // Debug text is turned on because its line is read back through tv_debug_info later.
        NodePlayerView view = new NodePlayerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.enable_debug_text_view, "true").build());
        activity.setContentView(view);

        // The decoders are registered before the player is built, so its renderers find decoders
        // for video/avc and audio/mp4a-latm.
        NodeMedia.registerDecoders();
        ExoPlayer player = new ExoPlayer.Builder(activity).setLooper(Looper.getMainLooper()).build();
        // The node drops its first connection after 3 s of media; the next one goes on from there.
        ServerSocket server = NodeMedia.serve(NodeMedia.media(0, 3_000_000), NodeMedia.media(3_000_000, 12_000_000));
        // Each supplier call makes a new TcpStream to the server's port, so a reopened source
        // reaches the server's next connection.
        Node node = new Node(new Node.Id("example"), () -> new TcpStream("127.0.0.1", server.getLocalPort()));

        view.setPlayer(player);
        // The surface gives the video renderer an output.
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));
        view.bindToNode(node);
        // That is 300 steps of 10 ms on Robolectric's clock, each with a 2 ms real sleep so the
        // loader and server threads can run.
        NodeMedia.idle(3_000);

        // Only STATE_READY is printed by name; any other state prints as its int.
        System.out.println("state: " + (player.getPlaybackState() == ExoPlayer.STATE_READY ? "STATE_READY" : player.getPlaybackState()));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            System.out.println("track: " + group.getTrackFormat(0));
        }
        TextView debug = view.findViewById(R.id.tv_debug_info);
        System.out.println("debug line: " + debug.getText());
        CheckBox mute = view.findViewById(R.id.participant_mute);
        // The volume is printed after each of the two taps.
        mute.performClick();
        System.out.println("volume after tap: " + player.getVolume());
        mute.performClick();
        System.out.println("volume after tap: " + player.getVolume());

        // The second wait goes past the first connection's end; the second connection's media
        // starts at 3,000,000 µs.
        NodeMedia.idle(3_000);
        System.out.println("after the drop: position " + player.getCurrentPosition() + " ms, buffered "
                + player.getBufferedPosition() + " ms, state "
                + (player.getPlaybackState() == ExoPlayer.STATE_READY ? "STATE_READY" : player.getPlaybackState()));

        // The view is measured and laid out at exactly the bitmap's 640x480, so draw fills it.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 480);
        // Drawable state animations are finished so the snapshot shows their end states.
        view.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/node-player-view.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/node-player-view.png");
        player.release();
        // Closing the server makes its thread's pending accept fail, which ends that thread.
        server.close();
    }
}
