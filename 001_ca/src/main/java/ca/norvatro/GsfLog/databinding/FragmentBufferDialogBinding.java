/*
 * Inflates or wraps the fragment_buffer_dialog layout and holds its close button, show-buffer
 * check box, header, header button, size field and label layout as typed final fields. Both
 * inflate overloads end in bind, which finds each view by ID in a fixed order inside a labeled
 * block. The first missing view breaks out to code that turns its ID into a resource name and
 * throws NullPointerException. The root is cast to ConstraintLayout and returned by getRoot.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentBufferDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final CheckBox chkShowBuffer;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final MaterialButton lblHeader;

  @NonNull
  public final TextInputEditText textInputEditTextSize;

  @NonNull
  public final TextInputLayout textInputLayoutLabel;

  /**
   * Private, so instances come only from bind, which guarantees every field is non-null.
   */
  private FragmentBufferDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull CheckBox chkShowBuffer,
      @NonNull ConstraintLayout header, @NonNull MaterialButton lblHeader,
      @NonNull TextInputEditText textInputEditTextSize,
      @NonNull TextInputLayout textInputLayoutLabel) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.chkShowBuffer = chkShowBuffer;
    this.header = header;
    this.lblHeader = lblHeader;
    this.textInputEditTextSize = textInputEditTextSize;
    this.textInputLayoutLabel = textInputLayoutLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBufferDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so that bind runs on the new root, then attaches by hand.
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static FragmentBufferDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_buffer_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBufferDialogBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the ID that failed. If
    // btn_close and header are both absent, btn_close is reported because it is checked first.
    int id;
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.chk_show_buffer;
      CheckBox chkShowBuffer = ViewBindings.findChildViewById(rootView, id);
      if (chkShowBuffer == null) {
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

      id = R.id.text_input_edit_text_size;
      TextInputEditText textInputEditTextSize = ViewBindings.findChildViewById(rootView, id);
      if (textInputEditTextSize == null) {
        break missingId;
      }

      id = R.id.text_input_layout_label;
      TextInputLayout textInputLayoutLabel = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutLabel == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new FragmentBufferDialogBinding((ConstraintLayout) rootView, btnClose, chkShowBuffer,
          header, lblHeader, textInputEditTextSize, textInputLayoutLabel);
    }
    // getResourceName yields the full package:type/entry form, such as
    // "ca.norvatro.gsflog:id/chk_show_buffer" when the check box is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
