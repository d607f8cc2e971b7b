/*
 * Exposes the mute checkbox of a styled player controller so that a host view can react when it is
 * toggled. The three constructors only pass through to the base controller.
 */
package buzz.getcoco.media.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import buzz.getcoco.media.R;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.material.checkbox.MaterialCheckBox;

public class NodePlayerControlView extends StyledPlayerControlView {
    public NodePlayerControlView(Context context) {
        super(context);
    }

    public NodePlayerControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NodePlayerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The lookup runs on each call, so the inflated controller layout must contain a
     * MaterialCheckBox with id participant_mute, or this throws a NullPointerException.
     */
    public void setOnMuteCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        MaterialCheckBox cbMute = findViewById(R.id.participant_mute);
        cbMute.setOnCheckedChangeListener(listener);
    }
}
