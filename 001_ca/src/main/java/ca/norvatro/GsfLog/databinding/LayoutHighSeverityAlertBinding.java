/*
 * Binds the high-severity alert layout to five children under a ConstraintLayout root: a close
 * button, a FrameLayout header, an icon, and two TextViews. The inflate overloads create the tree
 * and delegate to bind, and bind also works on a tree inflated elsewhere. In either route,
 * construction happens only after every lookup has returned a view.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class LayoutHighSeverityAlertBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final MaterialButton btnClose;

  public final FrameLayout header;

  public final AppCompatImageView headerIcon;

  public final TextView lblAlertType;

  public final TextView txtHeader;

  private LayoutHighSeverityAlertBinding(ConstraintLayout rootView, MaterialButton btnClose,
      FrameLayout header, AppCompatImageView headerIcon, TextView lblAlertType, TextView txtHeader) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.header = header;
    this.headerIcon = headerIcon;
    this.lblAlertType = lblAlertType;
    this.txtHeader = txtHeader;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutHighSeverityAlertBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutHighSeverityAlertBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only for LayoutParams during inflation. When attachToParent is true,
    // addView is called afterward, and a null parent would then throw.
    View root = inflater.inflate(R.layout.layout_high_severity_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutHighSeverityAlertBinding bind(View rootView) {
    int id;
    // Each lookup assigns id first, so the break out of this block keeps the ID of the first
    // missing child. For example, if header_icon is absent, id is R.id.header_icon and the two
    // TextViews are never searched.
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.header;
      FrameLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_icon;
      AppCompatImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.lbl_alert_type;
      TextView lblAlertType = ViewBindings.findChildViewById(rootView, id);
      if (lblAlertType == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root; a different root type throws ClassCastException
      // instead of the missing-view error.
      return new LayoutHighSeverityAlertBinding((ConstraintLayout) rootView, btnClose, header,
          headerIcon, lblAlertType, txtHeader);
    }
    // Only a failed lookup reaches this point. The message names the missing child by resource
    // name, not by its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
