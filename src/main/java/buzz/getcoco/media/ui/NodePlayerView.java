/*
 * Shows one node's media stream by wiring an externally supplied ExoPlayer into an inflated
 * preview layout. setPlayer() must come before bindToNode(), which throws if no player is set.
 * bindToNode() then loads the node's stream and starts playback. The host forwards onResume() and
 * onPause() to the preview and to the optional debug text helper, which exists only when the
 * enable_debug_text_view XML attribute is true.
 */
package buzz.getcoco.media.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import buzz.getcoco.media.Node;
import buzz.getcoco.media.R;
import buzz.getcoco.media.StreamExtractor;
import buzz.getcoco.media.databinding.ParticipantPlayerViewBinding;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.AsyncProgressiveMediaSource;
import com.google.android.exoplayer2.util.DebugTextViewHelper;

public class NodePlayerView extends FrameLayout {
    private static final String TAG = "NodePlayerView";

    private ExoPlayer player;
    /**
     * The node whose stream is loaded into the player. bindToNode() uses it to skip rebinding, and
     * it is cleared when the player is set to null.
     */
    private Node node;

    private ParticipantPlayerViewBinding binding;
    /**
     * Read once from XML in init() and false by default.
     */
    private boolean debugTextViewEnabled;
    private DebugTextViewHelper helper;

    public NodePlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NodePlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NodePlayerView);
        debugTextViewEnabled = ta.getBoolean(R.styleable.NodePlayerView_enable_debug_text_view, false);
        ta.recycle();

        // The layout is inflated without a parent and then attached as this frame's only added
        // child.
        binding = ParticipantPlayerViewBinding.inflate(LayoutInflater.from(context));
        addView(binding.getRoot());

        // This assumes the layout's exo_controller is a NodePlayerControlView.
        NodePlayerControlView controlView = binding.getRoot().findViewById(R.id.exo_controller);
        // The field is read when the event fires, so a player set later is used. Checked sets full
        // volume (1), and unchecked sets 0.
        controlView.setOnMuteCheckedListener((buttonView, isChecked) -> {
            if (null == player) {
                return;
            }
            player.setVolume(isChecked ? 1f : 0);
        });
    }

    public void onResume() {
        binding.pvPreview.onResume();
        if (null != helper) {
            helper.start();
        }
    }

    public void onPause() {
        binding.pvPreview.onPause();
        if (null != helper) {
            helper.stop();
        }
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;

        // When the debug view is enabled, each non-null player gets a new helper. The previous
        // helper is stopped here; onPause() stops the current one and onResume() starts it again.
        if (null != helper) {
            helper.stop();
            helper = null;
        }

        if (null != player && debugTextViewEnabled) {
            final TextView tvDebug = binding.getRoot().findViewById(R.id.tv_debug_info);
            tvDebug.setVisibility(VISIBLE);
            helper = new DebugTextViewHelper(player, tvDebug);
            helper.start();
        }

        // Clearing the node means the next bindToNode() with the same node loads the source again
        // instead of returning early.
        if (null == player) {
            node = null;
        }

        // A null player detaches the preview.
        binding.pvPreview.setPlayer(player);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void bindToNode(@NonNull Node node) {
        Log.d(TAG, "bindToNode: binding to node: " + node);

        // No rebind.
        if (this.node == node) {
            return;
        }

        if (null == player) {
            throw new IllegalStateException("setPlayer() must be called prior this call.");
        }

        this.node = node;
        // The node supplies the data source factory, its id gives the URI, and StreamExtractor
        // parses the stream. The live configuration targets a zero offset, allows at most 30 ms,
        // and lets speed vary from 0.8x to 1.2x so playback can catch up.
        player.setMediaSource(
                new AsyncProgressiveMediaSource.Factory(node.getDataSourceFactory(), new StreamExtractor.Factory())
                        .createMediaSource(new MediaItem.Builder()
                                .setUri(node.getId().toUri())
                                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                                        .setTargetOffsetMs(0)
                                        .setMaxPlaybackSpeed(1.2f)
                                        .setMinPlaybackSpeed(0.8f)
                                        .setMaxOffsetMs(30)
                                        .setMinOffsetMs(0)
                                        .build())
                                .build()));

        player.prepare();
        // Playback begins as soon as the player is ready, with no further call needed.
        player.setPlayWhenReady(true);
    }
}
