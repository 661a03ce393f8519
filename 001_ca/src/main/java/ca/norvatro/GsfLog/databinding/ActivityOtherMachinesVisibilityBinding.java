/*
 * Binds the views of the activity_other_machines_visibility layout to typed public fields, so
 * callers reach each view without repeated id lookups. An instance comes either from inflate,
 * which builds the view tree and then calls bind, or from bind on a tree the caller already holds.
 * bind resolves nine child views by id and calls the private constructor only once all of them are
 * found, so every field of a returned instance is non-null. getRoot returns the layout's top view,
 * which the caller then puts on screen, for example as an activity's content view.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityOtherMachinesVisibilityBinding implements ViewBinding {
  /**
   * Top view of the layout, kept private and returned by getRoot; bind requires it to be a
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnSelectNone;

  @NonNull
  public final MaterialCardView cardGsflog;

  @NonNull
  public final MaterialButton headerOtherMachines;

  @NonNull
  public final ConstraintLayout layoutButtons;

  @NonNull
  public final MaterialTextView lblNoOtherMachines;

  @NonNull
  public final ListView lstMachines;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances only come from bind, which passes views it has already checked for null.
   */
  private ActivityOtherMachinesVisibilityBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnSelectAll,
      @NonNull MaterialButton btnSelectNone, @NonNull MaterialCardView cardGsflog,
      @NonNull MaterialButton headerOtherMachines, @NonNull ConstraintLayout layoutButtons,
      @NonNull MaterialTextView lblNoOtherMachines, @NonNull ListView lstMachines,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectNone = btnSelectNone;
    this.cardGsflog = cardGsflog;
    this.headerOtherMachines = headerOtherMachines;
    this.layoutButtons = layoutButtons;
    this.lblNoOtherMachines = lblNoOtherMachines;
    this.lstMachines = lstMachines;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOtherMachinesVisibilityBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtherMachinesVisibilityBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so here parent only supplies layout params;
    // attaching is done explicitly below, which means parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_other_machines_visibility, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOtherMachinesVisibilityBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Each step stores its id before searching, so after a break id names the view that was
    // absent; the lookups run in a fixed order, so when several views are missing only the first
    // is reported, e.g. btn_back ahead of lst_machines.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_select_none;
      MaterialButton btnSelectNone = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectNone == null) {
        break missingId;
      }

      id = R.id.card_gsflog;
      MaterialCardView cardGsflog = ViewBindings.findChildViewById(rootView, id);
      if (cardGsflog == null) {
        break missingId;
      }

      id = R.id.header_other_machines;
      MaterialButton headerOtherMachines = ViewBindings.findChildViewById(rootView, id);
      if (headerOtherMachines == null) {
        break missingId;
      }

      id = R.id.layout_buttons;
      ConstraintLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.lbl_no_other_machines;
      MaterialTextView lblNoOtherMachines = ViewBindings.findChildViewById(rootView, id);
      if (lblNoOtherMachines == null) {
        break missingId;
      }

      id = R.id.lst_machines;
      ListView lstMachines = ViewBindings.findChildViewById(rootView, id);
      if (lstMachines == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs only after all nine lookups succeed, and throws ClassCastException if the
      // layout's top view is not a ConstraintLayout.
      return new ActivityOtherMachinesVisibilityBinding((ConstraintLayout) rootView, btnBack,
          btnSelectAll, btnSelectNone, cardGsflog, headerOtherMachines, layoutButtons,
          lblNoOtherMachines, lstMachines, toolbar);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form, so a missing lst_machines produces a message ending in
    // id/lst_machines.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
