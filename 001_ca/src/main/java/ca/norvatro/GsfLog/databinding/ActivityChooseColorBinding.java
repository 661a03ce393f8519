/*
 * Gives typed access to the views of the activity_choose_color layout. Either inflate overload
 * builds the view tree and hands its root to bind, which looks up a cancel button and a
 * ColorGridView by id. If either is absent, bind throws a NullPointerException that names that id.
 * The root must be a ConstraintLayout, and it also serves as the container field.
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

import ca.norvatro.gsflog.ColorGridView;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityChooseColorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  /**
   * Same object as rootView. bind takes it from the root itself, not by id lookup, so no
   * missing-view check applies to it.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ColorGridView gridView;

  private ActivityChooseColorBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull ConstraintLayout container,
      @NonNull ColorGridView gridView) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.container = container;
    this.gridView = gridView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChooseColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChooseColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the parent supply layout params.
    // Attachment happens explicitly next and needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_choose_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChooseColorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.gridView;
      ColorGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      return new ActivityChooseColorBinding((ConstraintLayout) rootView, btnCancel, container,
          gridView);
    }
    // getResourceName gives the package:type/entry form, so a missing btn_cancel produces a
    // message ending in id/btn_cancel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
