/*
 * Inflates or wraps the feature_attribute_row_read_only layout and exposes its views as typed
 * final fields. Either inflate overload leads into bind. bind looks up the text field by ID among
 * the root's children and casts the root itself to TextInputLayout. If the field is absent, it
 * throws NullPointerException naming the ID.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FeatureAttributeRowReadOnlyBinding implements ViewBinding {
  @NonNull
  private final com.google.android.material.textfield.TextInputLayout rootView;

  @NonNull
  public final TextInputEditText textInputEditText;

  /**
   * Holds the same object as rootView, because bind passes the cast root for both arguments.
   */
  @NonNull
  public final TextInputLayout textInputLayout;

  private FeatureAttributeRowReadOnlyBinding(
      @NonNull com.google.android.material.textfield.TextInputLayout rootView,
      @NonNull TextInputEditText textInputEditText, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.textInputEditText = textInputEditText;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public com.google.android.material.textfield.TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeatureAttributeRowReadOnlyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build the root's layout params without attaching it. When
   * attachToParent is true, parent must be non-null, because the root is then added with
   * parent.addView.
   */
  @NonNull
  public static FeatureAttributeRowReadOnlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feature_attribute_row_read_only, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeatureAttributeRowReadOnlyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.textInputEditText;
      TextInputEditText textInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (textInputEditText == null) {
        break missingId;
      }

      // The root is cast rather than searched for, since findChildViewById only checks views below
      // the root. A root of another type throws ClassCastException here.
      TextInputLayout textInputLayout = (TextInputLayout) rootView;

      return new FeatureAttributeRowReadOnlyBinding((TextInputLayout) rootView, textInputEditText,
          textInputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
