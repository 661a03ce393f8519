/*
 * Binds the low-severity alert layout to four children under a ConstraintLayout root: a close
 * button, an icon and two TextViews. The inflate overloads build the tree and finish in bind, and
 * bind alone serves trees inflated elsewhere. In both routes the binding exists only if all four
 * children are found.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class LayoutLowSeverityAlertBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final MaterialButton btnClose;

  public final AppCompatImageView icon;

  public final TextView label;

  public final TextView lblAlertType;

  private LayoutLowSeverityAlertBinding(ConstraintLayout rootView, MaterialButton btnClose,
      AppCompatImageView icon, TextView label, TextView lblAlertType) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.icon = icon;
    this.label = label;
    this.lblAlertType = lblAlertType;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the returned root is detached and its layout attributes
   * have no container to produce LayoutParams from.
   */
  public static LayoutLowSeverityAlertBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutLowSeverityAlertBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches, so the value passed to bind is always the layout's own root.
    // Attaching waits for the explicit addView.
    View root = inflater.inflate(R.layout.layout_low_severity_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutLowSeverityAlertBinding bind(View rootView) {
    int id;
    // The checks run in this order: btn_close, icon, label, lbl_alert_type. The first one that
    // returns null stops the rest, and id keeps that view's ID for the message.
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.lbl_alert_type;
      TextView lblAlertType = ViewBindings.findChildViewById(rootView, id);
      if (lblAlertType == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a ConstraintLayout.
      return new LayoutLowSeverityAlertBinding((ConstraintLayout) rootView, btnClose, icon, label,
          lblAlertType);
    }
    // The ID left by the break is converted to its resource name, so the exception text names the
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
