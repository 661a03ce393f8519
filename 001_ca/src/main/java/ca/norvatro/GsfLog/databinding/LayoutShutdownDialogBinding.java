/*
 * Wraps an inflated dialog layout and holds its root ConstraintLayout and four child views in
 * final fields, found once by id so callers need no repeated lookups. Both inflate overloads end
 * in bind, which checks that each required child exists and throws NullPointerException naming the
 * first absent id.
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

import ca.norvatro.gsflog.MaterialCardViewClickThrough;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding for layout.layout_shutdown_dialog
 */
public final class LayoutShutdownDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnFooter;

  @NonNull
  public final MaterialButton btnHeader;

  @NonNull
  public final MaterialCardViewClickThrough btnWork;

  @NonNull
  public final MaterialTextView txtTimer;

  private LayoutShutdownDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnFooter, @NonNull MaterialButton btnHeader,
      @NonNull MaterialCardViewClickThrough btnWork, @NonNull MaterialTextView txtTimer) {
    this.rootView = rootView;
    this.btnFooter = btnFooter;
    this.btnHeader = btnHeader;
    this.btnWork = btnWork;
    this.txtTimer = txtTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutShutdownDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root's layout params are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutShutdownDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, because attaching here would return the parent instead of
    // the layout root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.layout_shutdown_dialog, parent, false);
    // When attachToParent is true, parent must be non-null or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutShutdownDialogBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still holding the failed id; success
    // returns from inside, so the code after the block runs only on failure.
    missingId: {
      id = R.id.btn_footer;
      MaterialButton btnFooter = ViewBindings.findChildViewById(rootView, id);
      if (btnFooter == null) {
        break missingId;
      }

      id = R.id.btn_header;
      MaterialButton btnHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnHeader == null) {
        break missingId;
      }

      id = R.id.btn_work;
      MaterialCardViewClickThrough btnWork = ViewBindings.findChildViewById(rootView, id);
      if (btnWork == null) {
        break missingId;
      }

      id = R.id.txtTimer;
      MaterialTextView txtTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtTimer == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout, otherwise it throws
      // ClassCastException.
      return new LayoutShutdownDialogBinding((ConstraintLayout) rootView, btnFooter, btnHeader,
          btnWork, txtTimer);
    }
    // Converts the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
