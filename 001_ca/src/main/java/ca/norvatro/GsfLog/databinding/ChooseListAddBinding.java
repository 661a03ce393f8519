/*
 * Binds the choose_list_add layout: a FrameLayout root containing a TextInputLayout and a
 * TextInputEditText for a new value. Inflation goes through bind, which checks txt_new_value
 * before txt_new_value_layout and throws a NullPointerException naming the first one absent. After
 * that, the final fields simply reference views in the tree.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ChooseListAddBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextInputEditText txtNewValue;

  @NonNull
  public final TextInputLayout txtNewValueLayout;

  /**
   * Private and performs no checks; bind supplies only non-null views.
   */
  private ChooseListAddBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText txtNewValue, @NonNull TextInputLayout txtNewValueLayout) {
    this.rootView = rootView;
    this.txtNewValue = txtNewValue;
    this.txtNewValueLayout = txtNewValueLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChooseListAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseListAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while attachment is
    // left to addView, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.choose_list_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseListAddBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the missing one.
    int id;
    // Both children are searched among the root's descendants; if both are missing, txt_new_value
    // is reported because it is looked up first.
    missingId: {
      id = R.id.txt_new_value;
      TextInputEditText txtNewValue = ViewBindings.findChildViewById(rootView, id);
      if (txtNewValue == null) {
        break missingId;
      }

      id = R.id.txt_new_value_layout;
      TextInputLayout txtNewValueLayout = ViewBindings.findChildViewById(rootView, id);
      if (txtNewValueLayout == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails here with ClassCastException instead of the
      // missing-view error.
      return new ChooseListAddBinding((FrameLayout) rootView, txtNewValue, txtNewValueLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
