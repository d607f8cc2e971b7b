/*
 * Holds the participant player layout: a ConstraintLayout root with a single StyledPlayerView,
 * pvPreview. inflate builds the layout and can add it to a parent. bind then finds pvPreview by
 * ID, and fails with the view's resource name if it is absent.
 */
package buzz.getcoco.media.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import buzz.getcoco.media.R;

import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class ParticipantPlayerViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final StyledPlayerView pvPreview;

  private ParticipantPlayerViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull StyledPlayerView pvPreview) {
    this.rootView = rootView;
    this.pvPreview = pvPreview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantPlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    // This inflates detached from any parent, so the caller is responsible for placing getRoot()
    // in the view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToRoot false and added by hand, so root stays the layout's
    // own view for bind. attachToParent set to true with a null parent makes addView fail.
    View root = inflater.inflate(R.layout.participant_player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantPlayerViewBinding bind(@NonNull View rootView) {
    // Reports the ID of the view if it is missing.
    int id;
    // id is set before the lookup so that, after the break, the error below can name pvPreview's
    // ID.
    missingId: {
      id = R.id.pvPreview;
      StyledPlayerView pvPreview = ViewBindings.findChildViewById(rootView, id);
      if (pvPreview == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout, otherwise
      // ClassCastException is thrown here.
      return new ParticipantPlayerViewBinding((ConstraintLayout) rootView, pvPreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
