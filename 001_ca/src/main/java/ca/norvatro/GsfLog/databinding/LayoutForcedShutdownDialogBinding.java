/*
 * Binds the forced-shutdown dialog layout to three children: a header MaterialButton, a
 * MaterialCardViewClickThrough and a timer MaterialTextView. The tree is created through inflate
 * and then bind, or bind is used alone on an existing tree. A binding is returned only when all
 * three are found under a ConstraintLayout root.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.MaterialCardViewClickThrough;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class LayoutForcedShutdownDialogBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final MaterialButton btnHeader;

  public final MaterialCardViewClickThrough btnWork;

  public final MaterialTextView txtTimer;

  /**
   * The constructor is private, so every field has already been checked as non-null by bind.
   */
  private LayoutForcedShutdownDialogBinding(ConstraintLayout rootView, MaterialButton btnHeader,
      MaterialCardViewClickThrough btnWork, MaterialTextView txtTimer) {
    this.rootView = rootView;
    this.btnHeader = btnHeader;
    this.btnWork = btnWork;
    this.txtTimer = txtTimer;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutForcedShutdownDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutForcedShutdownDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches the view itself, so the returned root is the layout's own
    // ConstraintLayout even when a parent is passed.
    View root = inflater.inflate(R.layout.layout_forced_shutdown_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutForcedShutdownDialogBinding bind(View rootView) {
    int id;
    // The lookups run in this fixed order: btn_header, then btn_work, then txtTimer. A null result
    // breaks out with id still naming the view that was not found.
    missingId: {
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

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new LayoutForcedShutdownDialogBinding((ConstraintLayout) rootView, btnHeader, btnWork,
          txtTimer);
    }
    // getResourceName converts the saved numeric ID into its readable name for the
    // NullPointerException text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
