/*
 * Gives typed access to the layout_cancellable_shutdown_dialog layout: two buttons, a
 * MaterialCardViewClickThrough and a timer text view under a ConstraintLayout root. inflate builds
 * the tree and passes its root to bind. bind looks up each view by id, in order, and either
 * returns the binding or throws naming the first missing id. The fields are final and set only
 * once, so callers can use them without null checks.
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
 * bind is the only way to create an instance.
 */
public final class LayoutCancellableShutdownDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnFooter;

  @NonNull
  public final MaterialButton btnHeader;

  /**
   * Declared as MaterialCardViewClickThrough, not MaterialButton, so the lookup for btn_work fails
   * with ClassCastException if the layout puts a different view type under that id.
   */
  @NonNull
  public final MaterialCardViewClickThrough btnWork;

  @NonNull
  public final MaterialTextView txtTimer;

  private LayoutCancellableShutdownDialogBinding(@NonNull ConstraintLayout rootView,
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
  public static LayoutCancellableShutdownDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent and must be attached by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCancellableShutdownDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the new root rather than the parent, and bind expects
    // that root.
    View root = inflater.inflate(R.layout.layout_cancellable_shutdown_dialog, parent, false);
    // addView throws NullPointerException if parent is null while attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCancellableShutdownDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup jumps to the throw, carrying the failed id. For example, if txtTimer is
    // absent, the first three lookups succeed and id is R.id.txtTimer.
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

      // A root that is not a ConstraintLayout throws ClassCastException.
      return new LayoutCancellableShutdownDialogBinding((ConstraintLayout) rootView, btnFooter,
          btnHeader, btnWork, txtTimer);
    }
    // The message names the id by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
