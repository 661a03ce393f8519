/*
 * Binds the button_editable_list layout, whose root is itself a TextInputLayout holding one
 * TextInputEditText. bind finds the edit text among the root's descendants and throws a
 * NullPointerException with its resource name if it is absent. It then stores the root both as the
 * value of getRoot and as textInputLayout.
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

public final class ButtonEditableListBinding implements ViewBinding {
  @NonNull
  private final TextInputLayout rootView;

  @NonNull
  public final TextInputEditText textInputEditText;

  @NonNull
  public final TextInputLayout textInputLayout;

  /**
   * Receives the root twice, as rootView and as textInputLayout, so both fields refer to one
   * object.
   */
  private ButtonEditableListBinding(@NonNull TextInputLayout rootView,
      @NonNull TextInputEditText textInputEditText, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.textInputEditText = textInputEditText;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public TextInputLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonEditableListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonEditableListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_editable_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonEditableListBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the missing one.
    int id;
    // Only one lookup can fail here, so any error names text_input_edit_text.
    missingId: {
      id = R.id.text_input_edit_text;
      TextInputEditText textInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (textInputEditText == null) {
        break missingId;
      }

      // Cast rather than searched for, because findChildViewById never matches the root itself; a
      // root of another type throws ClassCastException here.
      TextInputLayout textInputLayout = (TextInputLayout) rootView;

      return new ButtonEditableListBinding((TextInputLayout) rootView, textInputEditText,
          textInputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
