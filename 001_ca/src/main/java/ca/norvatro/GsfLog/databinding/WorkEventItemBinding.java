/*
 * Wraps one work event item layout: a ConstraintLayout root holding a WorkEventTypeButton with id
 * button. The inflate overloads create the layout, optionally add it to a parent, and pass the
 * root to bind. bind finds the button or throws a NullPointerException naming its id.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;
import ca.norvatro.gsflog.WorkEvent.WorkEventTypeButton;

public final class WorkEventItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WorkEventTypeButton button;

  private WorkEventItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull WorkEventTypeButton button) {
    this.rootView = rootView;
    this.button = button;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WorkEventItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no container layout parameters, leaving the caller to place
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WorkEventItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets parent shape layout parameters while the attach decision
    // stays with attachToParent.
    View root = inflater.inflate(R.layout.work_event_item, parent, false);
    // A true attachToParent needs a non-null parent, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WorkEventItemBinding bind(@NonNull View rootView) {
    // The lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.button;
      WorkEventTypeButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // Casting requires the bound view itself to be a ConstraintLayout, as the root inflated
      // above is.
      return new WorkEventItemBinding((ConstraintLayout) rootView, button);
    }
    // Only reached when the button lookup returned null; the resource name makes the exception
    // point to the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
