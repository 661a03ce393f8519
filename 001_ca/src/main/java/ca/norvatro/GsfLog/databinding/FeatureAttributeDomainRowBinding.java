/*
 * Binds the feature_attribute_domain_row layout: a ConstraintLayout root holding a TextInputLayout
 * and a MaterialAutoCompleteTextView. bind looks up both views, textInputAutoComplete first, and
 * throws a NullPointerException with the resource name of the first one missing. Otherwise, the
 * object stores the root and both views.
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

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

public final class FeatureAttributeDomainRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialAutoCompleteTextView textInputAutoComplete;

  @NonNull
  public final TextInputLayout textInputLayout;

  /**
   * Private; its non-null arguments come only from bind's successful lookups.
   */
  private FeatureAttributeDomainRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialAutoCompleteTextView textInputAutoComplete,
      @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.textInputAutoComplete = textInputAutoComplete;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeatureAttributeDomainRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeatureAttributeDomainRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params but the inflater never attaches to it; when attachToParent is
    // true, addView does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.feature_attribute_domain_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeatureAttributeDomainRowBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the missing one.
    int id;
    // If neither view is present, the error names textInputAutoComplete because that lookup runs
    // first.
    missingId: {
      id = R.id.textInputAutoComplete;
      MaterialAutoCompleteTextView textInputAutoComplete = ViewBindings.findChildViewById(rootView, id);
      if (textInputAutoComplete == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      // The ConstraintLayout cast throws ClassCastException if rootView comes from a layout with
      // another root type.
      return new FeatureAttributeDomainRowBinding((ConstraintLayout) rootView,
          textInputAutoComplete, textInputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
