/*
 * Binds the operator and worksite dialog layout: a close button, a header container holding a
 * MaterialButton label, and two EditableListInput fields. inflate builds
 * R.layout.fragment_operator_worksite_dialog and passes its root to bind. bind resolves the five
 * views in order and either returns a complete binding or throws a NullPointerException naming the
 * first missing ID.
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

import ca.norvatro.gsflog.EditableListInput;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class FragmentOperatorWorksiteDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up with the same R.id.btn_close constant that the location dialog binding uses, since
   * IDs are shared across layouts while each lookup is scoped to this root.
   */
  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final EditableListInput inputOperator;

  @NonNull
  public final EditableListInput inputWorksite;

  /**
   * Typed MaterialButton, not a TextView, so the lookup for lbl_header fails with
   * ClassCastException if the layout declares a plain text view there.
   */
  @NonNull
  public final MaterialButton lblHeader;

  private FragmentOperatorWorksiteDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull ConstraintLayout header,
      @NonNull EditableListInput inputOperator, @NonNull EditableListInput inputWorksite,
      @NonNull MaterialButton lblHeader) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.header = header;
    this.inputOperator = inputOperator;
    this.inputWorksite = inputWorksite;
    this.lblHeader = lblHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOperatorWorksiteDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOperatorWorksiteDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the layout root comes back for bind; parent only
    // supplies LayoutParams, and attaching is done below by addView.
    View root = inflater.inflate(R.layout.fragment_operator_worksite_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOperatorWorksiteDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup jumps to the throw with id still set to the missing view's ID; the return is
    // reached only when all five were found.
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.inputOperator;
      EditableListInput inputOperator = ViewBindings.findChildViewById(rootView, id);
      if (inputOperator == null) {
        break missingId;
      }

      id = R.id.inputWorksite;
      EditableListInput inputWorksite = ViewBindings.findChildViewById(rootView, id);
      if (inputWorksite == null) {
        break missingId;
      }

      id = R.id.lbl_header;
      MaterialButton lblHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblHeader == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; otherwise ClassCastException
      // is thrown here.
      return new FragmentOperatorWorksiteDialogBinding((ConstraintLayout) rootView, btnClose,
          header, inputOperator, inputWorksite, lblHeader);
    }
    // Turns the missing integer ID into a readable resource name, such as one ending in
    // id/inputWorksite, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
