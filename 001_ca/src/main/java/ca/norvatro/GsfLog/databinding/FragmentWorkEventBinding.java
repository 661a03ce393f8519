/*
 * Binds the fragment_work_event layout, whose ConstraintLayout root holds a single required
 * WorkEventGridView. inflate creates the tree and calls bind, which returns the binding or throws
 * if gridView is missing.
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
import ca.norvatro.gsflog.WorkEvent.WorkEventGridView;

/**
 * Created only through bind, so gridView is always a view found under the root.
 */
public final class FragmentWorkEventBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WorkEventGridView gridView;

  private FragmentWorkEventBinding(@NonNull ConstraintLayout rootView,
      @NonNull WorkEventGridView gridView) {
    this.rootView = rootView;
    this.gridView = gridView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkEventBinding inflate(@NonNull LayoutInflater inflater) {
    // The null parent leaves the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes inflate return the new root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_work_event, parent, false);
    // A null parent with attachToParent set to true fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkEventBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block holds one lookup; if it fails, id is left as R.id.gridView and control falls
    // through to the throw.
    missingId: {
      id = R.id.gridView;
      WorkEventGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout.
      return new FragmentWorkEventBinding((ConstraintLayout) rootView, gridView);
    }
    // The message shows the resource name for the id, not its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
