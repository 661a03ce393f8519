/*
 * Binds the shutdown-reminder dialog layout to three typed fields, set once in the private
 * constructor: a footer button, a header button and a work card. inflate, with or without a
 * parent, leads into bind, which finds the three views in order and fails on the first one
 * missing.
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

public final class LayoutShutdownReminderDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnFooter;

  @NonNull
  public final MaterialButton btnHeader;

  @NonNull
  public final MaterialCardViewClickThrough btnWork;

  private LayoutShutdownReminderDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnFooter, @NonNull MaterialButton btnHeader,
      @NonNull MaterialCardViewClickThrough btnWork) {
    this.rootView = rootView;
    this.btnFooter = btnFooter;
    this.btnHeader = btnHeader;
    this.btnWork = btnWork;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutShutdownReminderDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root has no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutShutdownReminderDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false the inflater returns this layout's root rather than parent, so bind receives the
    // right view whether or not it is attached below.
    View root = inflater.inflate(R.layout.layout_shutdown_reminder_dialog, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutShutdownReminderDialogBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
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

      // All three ids were found by this point; the root cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new LayoutShutdownReminderDialogBinding((ConstraintLayout) rootView, btnFooter,
          btnHeader, btnWork);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
