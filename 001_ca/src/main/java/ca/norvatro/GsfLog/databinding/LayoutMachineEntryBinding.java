/*
 * Binds the machine-entry layout to a CheckedTextView, two MaterialTextViews and a plain View, all
 * under a ConstraintLayout root. Either inflate overload creates the tree and delegates to bind,
 * and bind can also be used directly. Every lookup must succeed before the private constructor
 * runs.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.textview.MaterialTextView;

public final class LayoutMachineEntryBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final CheckedTextView checkbox;

  public final MaterialTextView txtId;

  public final MaterialTextView txtName;

  /**
   * Because viewColor is typed as a plain View, the lookup accepts any view that carries this ID.
   */
  public final View viewColor;

  private LayoutMachineEntryBinding(ConstraintLayout rootView, CheckedTextView checkbox,
      MaterialTextView txtId, MaterialTextView txtName, View viewColor) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.txtId = txtId;
    this.txtName = txtName;
    this.viewColor = viewColor;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutMachineEntryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutMachineEntryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies LayoutParams but is not attached here. Calling with attachToParent true
    // and a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_machine_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutMachineEntryBinding bind(View rootView) {
    int id;
    // Each ID is stored before its search, so when a view is missing, id already holds that view's
    // ID. For example, if txt_name is absent, view_color is never searched and the message names
    // txt_name.
    missingId: {
      id = R.id.checkbox;
      CheckedTextView checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.txt_id;
      MaterialTextView txtId = ViewBindings.findChildViewById(rootView, id);
      if (txtId == null) {
        break missingId;
      }

      id = R.id.txt_name;
      MaterialTextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.view_color;
      View viewColor = ViewBindings.findChildViewById(rootView, id);
      if (viewColor == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new LayoutMachineEntryBinding((ConstraintLayout) rootView, checkbox, txtId, txtName,
          viewColor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
