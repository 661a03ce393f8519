/*
 * Binds the activity_feature_attributes layout: cancel and OK buttons and two
 * FeatureAttributesGridView instances, listView and listViewSecondary. inflate produces the root,
 * and bind looks up the four children by id in order. bind either returns the binding or throws a
 * NullPointerException naming the first id it could not find. The root must be a ConstraintLayout
 * for the final cast to succeed.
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

import ca.norvatro.gsflog.Feature.FeatureAttributesGridView;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityFeatureAttributesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  /**
   * Both grid views share the same type, but bind requires each under its own id. A layout with
   * only one of them fails at listViewSecondary.
   */
  @NonNull
  public final FeatureAttributesGridView listView;

  @NonNull
  public final FeatureAttributesGridView listViewSecondary;

  private ActivityFeatureAttributesBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnOk,
      @NonNull FeatureAttributesGridView listView,
      @NonNull FeatureAttributesGridView listViewSecondary) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.listView = listView;
    this.listViewSecondary = listViewSecondary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeatureAttributesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeatureAttributesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_feature_attributes, parent, false);
    // Only taken when attachToParent is true, which requires a non-null parent; otherwise addView
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeatureAttributesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.listView;
      FeatureAttributesGridView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // This is the last check; a missing listViewSecondary yields a message ending in
      // id/listViewSecondary.
      id = R.id.listViewSecondary;
      FeatureAttributesGridView listViewSecondary = ViewBindings.findChildViewById(rootView, id);
      if (listViewSecondary == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the inflated root is not a ConstraintLayout.
      return new ActivityFeatureAttributesBinding((ConstraintLayout) rootView, btnCancel, btnOk,
          listView, listViewSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
