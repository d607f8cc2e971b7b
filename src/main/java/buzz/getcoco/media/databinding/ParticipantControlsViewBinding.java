/*
 * Wraps the participant controls layout, whose root is a ConstraintLayout holding a background
 * view, a mute check box and a debug text view. inflate creates the layout and can add it to a
 * parent. bind then finds the three children by ID and stores them in public final fields. A
 * missing child aborts binding with the child's resource name.
 */
package buzz.getcoco.media.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import buzz.getcoco.media.R;

import com.google.android.material.checkbox.MaterialCheckBox;

public final class ParticipantControlsViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View exoControlsBackground;

  @NonNull
  public final MaterialCheckBox participantMute;

  @NonNull
  public final TextView tvDebugInfo;

  private ParticipantControlsViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull View exoControlsBackground, @NonNull MaterialCheckBox participantMute,
      @NonNull TextView tvDebugInfo) {
    this.rootView = rootView;
    this.exoControlsBackground = exoControlsBackground;
    this.participantMute = participantMute;
    this.tvDebugInfo = tvDebugInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantControlsViewBinding inflate(@NonNull LayoutInflater inflater) {
    // This inflates with no parent and does not attach, so the caller must add getRoot() to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantControlsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards keeps root as the layout's
    // own view, so bind searches it rather than parent. When attachToParent is true, parent must
    // not be null, or addView fails.
    View root = inflater.inflate(R.layout.participant_controls_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantControlsViewBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is assigned before each lookup so that, after a break, it still holds the ID of the child
    // that was not found. Children are checked in the order background, mute, debug text.
    missingId: {
      id = R.id.exo_controls_background;
      View exoControlsBackground = ViewBindings.findChildViewById(rootView, id);
      if (exoControlsBackground == null) {
        break missingId;
      }

      id = R.id.participant_mute;
      MaterialCheckBox participantMute = ViewBindings.findChildViewById(rootView, id);
      if (participantMute == null) {
        break missingId;
      }

      id = R.id.tv_debug_info;
      TextView tvDebugInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDebugInfo == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout. Any other root type
      // throws ClassCastException here, even when all three children exist.
      return new ParticipantControlsViewBinding((ConstraintLayout) rootView,
          exoControlsBackground, participantMute, tvDebugInfo);
    }
    // The numeric ID is turned into its resource name so that the exception message names the
    // missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
