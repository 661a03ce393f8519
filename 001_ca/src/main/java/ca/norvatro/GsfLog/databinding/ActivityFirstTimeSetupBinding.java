/*
 * Gives the first-time setup screen typed, non-null handles to its views. Either inflate overload
 * expands R.layout.activity_first_time_setup and hands the root to bind. bind looks up each
 * required child by id in a fixed order and throws a NullPointerException naming the first one
 * that is absent. Only when all five are found does bind call the private constructor, so every
 * field is set on any instance, and getRoot returns the LinearLayoutCompat root for the caller to
 * display.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.EditableListInput;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityFirstTimeSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialButton btnOk;

  /**
   * Typed as the app's EditableListInput, so the view under input_machine_type must be that class
   * or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final EditableListInput inputMachineType;

  @NonNull
  public final TextInputLayout layoutMachineName;

  @NonNull
  public final TextView lblMachineId;

  @NonNull
  public final TextInputEditText txtMachineName;

  private ActivityFirstTimeSetupBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialButton btnOk, @NonNull EditableListInput inputMachineType,
      @NonNull TextInputLayout layoutMachineName, @NonNull TextView lblMachineId,
      @NonNull TextInputEditText txtMachineName) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.inputMachineType = inputMachineType;
    this.layoutMachineName = layoutMachineName;
    this.lblMachineId = lblMachineId;
    this.txtMachineName = txtMachineName;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFirstTimeSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout attributes are not resolved against any container
    // and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFirstTimeSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so attaching is decided only by the flag below. parent is
    // still passed so it can build layout params, and it must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_first_time_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFirstTimeSetupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.input_machine_type;
      EditableListInput inputMachineType = ViewBindings.findChildViewById(rootView, id);
      if (inputMachineType == null) {
        break missingId;
      }

      id = R.id.layout_machine_name;
      TextInputLayout layoutMachineName = ViewBindings.findChildViewById(rootView, id);
      if (layoutMachineName == null) {
        break missingId;
      }

      id = R.id.lbl_machine_id;
      TextView lblMachineId = ViewBindings.findChildViewById(rootView, id);
      if (lblMachineId == null) {
        break missingId;
      }

      id = R.id.txt_machine_name;
      TextInputEditText txtMachineName = ViewBindings.findChildViewById(rootView, id);
      if (txtMachineName == null) {
        break missingId;
      }

      // Reached only when all five lookups returned a view; the cast requires the layout root to
      // be a LinearLayoutCompat.
      return new ActivityFirstTimeSetupBinding((LinearLayoutCompat) rootView, btnOk,
          inputMachineType, layoutMachineName, lblMachineId, txtMachineName);
    }
    // id still holds the value set just before the failed lookup, so a missing lbl_machine_id is
    // reported even if txt_machine_name is absent too; getResourceName turns it into the
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
