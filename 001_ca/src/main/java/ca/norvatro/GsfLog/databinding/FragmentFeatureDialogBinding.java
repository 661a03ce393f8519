/*
 * Holds the views of the fragment_feature_dialog layout: cancel, color, delete and OK buttons, a
 * header ConstraintLayout, a header button, and a label text field with its TextInputLayout. The
 * inflate overloads read the layout and hand the root to bind, which resolves all eight views by
 * ID inside a labeled block. If any is absent, control breaks out to code that looks up the ID's
 * resource name and throws NullPointerException. Otherwise the root is cast to ConstraintLayout
 * and kept for getRoot.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentFeatureDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnColor;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnOk;

  /**
   * header is found by findChildViewById, which searches only below the root, so it is a
   * descendant ConstraintLayout distinct from rootView.
   */
  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final MaterialButton lblHeader;

  @NonNull
  public final TextInputEditText textInputEditTextLabel;

  @NonNull
  public final TextInputLayout textInputLayoutLabel;

  private FragmentFeatureDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnColor,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnOk,
      @NonNull ConstraintLayout header, @NonNull MaterialButton lblHeader,
      @NonNull TextInputEditText textInputEditTextLabel,
      @NonNull TextInputLayout textInputLayoutLabel) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnColor = btnColor;
    this.btnDelete = btnDelete;
    this.btnOk = btnOk;
    this.header = header;
    this.lblHeader = lblHeader;
    this.textInputEditTextLabel = textInputEditTextLabel;
    this.textInputLayoutLabel = textInputLayoutLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflate(inflater, null, false); the caller attaches the returned root.
   */
  @NonNull
  public static FragmentFeatureDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeatureDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_feature_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeatureDialogBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so the throw after the block always names the view that failed.
    // With btn_color missing, btn_cancel passes and the break leaves id at btn_color.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_color;
      MaterialButton btnColor = ViewBindings.findChildViewById(rootView, id);
      if (btnColor == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.lbl_header;
      MaterialButton lblHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblHeader == null) {
        break missingId;
      }

      id = R.id.text_input_edit_text_label;
      TextInputEditText textInputEditTextLabel = ViewBindings.findChildViewById(rootView, id);
      if (textInputEditTextLabel == null) {
        break missingId;
      }

      id = R.id.text_input_layout_label;
      TextInputLayout textInputLayoutLabel = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutLabel == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout. If it is not,
      // ClassCastException follows after every lookup has succeeded.
      return new FragmentFeatureDialogBinding((ConstraintLayout) rootView, btnCancel, btnColor,
          btnDelete, btnOk, header, lblHeader, textInputEditTextLabel, textInputLayoutLabel);
    }
    // With btn_delete absent, the message reads "Missing required view with ID:
    // ca.norvatro.gsflog:id/btn_delete".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
