/*
 * Gives typed access to the views of the fragment_paused layout: three buttons, a Chronometer and
 * two text views under a ConstraintLayout root. The inflate overloads build the view tree and pass
 * its root to bind. bind looks up each required child by id, in a fixed order, and either returns
 * a holder whose fields are all set or throws naming the first id it could not find.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * Only bind calls the private constructor, so once a binding exists every field refers to a view
 * found in the tree, and the fields are final.
 */
public final class FragmentPausedBinding implements ViewBinding {
  /**
   * Private and returned by getRoot, which narrows the ViewBinding return type to ConstraintLayout
   * so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnEnd;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final Chronometer chronometer;

  @NonNull
  public final MaterialTextView header;

  @NonNull
  public final MaterialTextView txtReason;

  private FragmentPausedBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnEnd,
      @NonNull MaterialButton btnOk, @NonNull Chronometer chronometer,
      @NonNull MaterialTextView header, @NonNull MaterialTextView txtReason) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnEnd = btnEnd;
    this.btnOk = btnOk;
    this.chronometer = chronometer;
    this.header = header;
    this.txtReason = txtReason;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPausedBinding inflate(@NonNull LayoutInflater inflater) {
    // The parent is null, so the tree gets no parent layout params and is attached nowhere; the
    // caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPausedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches by hand below, because inflating with attach set to true would
    // return the parent, not the new root that bind needs.
    View root = inflater.inflate(R.layout.fragment_paused, parent, false);
    // If attachToParent is true while parent is null, addView throws NullPointerException, after
    // inflation has already run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPausedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id still holding that lookup's id, skipping
    // the return. For example, if btn_ok is missing, id is R.id.btn_ok when control reaches the
    // throw below.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_end;
      MaterialButton btnEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnEnd == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.chronometer;
      Chronometer chronometer = ViewBindings.findChildViewById(rootView, id);
      if (chronometer == null) {
        break missingId;
      }

      id = R.id.header;
      MaterialTextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.txt_reason;
      MaterialTextView txtReason = ViewBindings.findChildViewById(rootView, id);
      if (txtReason == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a ConstraintLayout.
      return new FragmentPausedBinding((ConstraintLayout) rootView, btnCancel, btnEnd, btnOk,
          chronometer, header, txtReason);
    }
    // getResourceName gives the full name in package:type/entry form, so the message names the
    // missing entry, such as btn_ok, not a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
