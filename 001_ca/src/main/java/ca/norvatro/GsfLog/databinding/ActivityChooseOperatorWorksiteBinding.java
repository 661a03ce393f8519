/*
 * Gives typed access to the views of the activity_choose_operator_worksite layout. Either inflate
 * overload produces the root and passes it to bind. bind resolves nine child views by id in a
 * fixed order: two buttons, three EditableListInput fields and four TextView labels. It stops at
 * the first one that is absent. The root is cast to LinearLayoutCompat only after every lookup
 * succeeds, so a root of another type fails with a ClassCastException rather than a missing-view
 * error. getRoot returns that same root.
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

public final class ActivityChooseOperatorWorksiteBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the layout's root class.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final MaterialButton btnShutdown;

  /**
   * bind checks only that this custom view exists; it does not touch the view's contents.
   */
  @NonNull
  public final EditableListInput inputOperator;

  @NonNull
  public final EditableListInput inputWorkEvent;

  @NonNull
  public final EditableListInput inputWorksite;

  @NonNull
  public final TextView lblClient;

  @NonNull
  public final TextView lblMachineName;

  @NonNull
  public final TextView lblSeparator;

  @NonNull
  public final TextView lblWifiDeviceName;

  private ActivityChooseOperatorWorksiteBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialButton btnOk, @NonNull MaterialButton btnShutdown,
      @NonNull EditableListInput inputOperator, @NonNull EditableListInput inputWorkEvent,
      @NonNull EditableListInput inputWorksite, @NonNull TextView lblClient,
      @NonNull TextView lblMachineName, @NonNull TextView lblSeparator,
      @NonNull TextView lblWifiDeviceName) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.btnShutdown = btnShutdown;
    this.inputOperator = inputOperator;
    this.inputWorkEvent = inputWorkEvent;
    this.inputWorksite = inputWorksite;
    this.lblClient = lblClient;
    this.lblMachineName = lblMachineName;
    this.lblSeparator = lblSeparator;
    this.lblWifiDeviceName = lblWifiDeviceName;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChooseOperatorWorksiteBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChooseOperatorWorksiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the parent supply layout params, and the
    // explicit addView below then attaches if asked. With attachToParent true and parent null,
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_choose_operator_worksite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChooseOperatorWorksiteBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Each id is stored before its lookup, so after a break, id still holds the view that was
      // not found.
      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btn_shutdown;
      MaterialButton btnShutdown = ViewBindings.findChildViewById(rootView, id);
      if (btnShutdown == null) {
        break missingId;
      }

      id = R.id.inputOperator;
      EditableListInput inputOperator = ViewBindings.findChildViewById(rootView, id);
      if (inputOperator == null) {
        break missingId;
      }

      id = R.id.inputWorkEvent;
      EditableListInput inputWorkEvent = ViewBindings.findChildViewById(rootView, id);
      if (inputWorkEvent == null) {
        break missingId;
      }

      id = R.id.inputWorksite;
      EditableListInput inputWorksite = ViewBindings.findChildViewById(rootView, id);
      if (inputWorksite == null) {
        break missingId;
      }

      id = R.id.lbl_client;
      TextView lblClient = ViewBindings.findChildViewById(rootView, id);
      if (lblClient == null) {
        break missingId;
      }

      id = R.id.lbl_machine_name;
      TextView lblMachineName = ViewBindings.findChildViewById(rootView, id);
      if (lblMachineName == null) {
        break missingId;
      }

      id = R.id.lbl_separator;
      TextView lblSeparator = ViewBindings.findChildViewById(rootView, id);
      if (lblSeparator == null) {
        break missingId;
      }

      // This is the last lookup; reaching the constructor means all nine views were found.
      id = R.id.lbl_wifi_device_name;
      TextView lblWifiDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (lblWifiDeviceName == null) {
        break missingId;
      }

      return new ActivityChooseOperatorWorksiteBinding((LinearLayoutCompat) rootView, btnOk,
          btnShutdown, inputOperator, inputWorkEvent, inputWorksite, lblClient, lblMachineName,
          lblSeparator, lblWifiDeviceName);
    }
    // The resolved name has the package:type/entry form, for example ending in id/lbl_client when
    // that label is absent. Throwing here means no partly filled binding is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
