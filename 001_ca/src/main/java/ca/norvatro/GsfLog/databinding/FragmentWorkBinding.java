/*
 * Wraps the fragment_work layout: a LinearLayoutCompat root with a MaterialTextView header and
 * three EditableListInput fields. inflate builds the tree and passes its root to bind. bind finds
 * each child by id, in field order, and returns a binding only when every one is present; it
 * throws on the first id it cannot find.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.EditableListInput;
import ca.norvatro.gsflog.R;

import com.google.android.material.textview.MaterialTextView;

/**
 * bind is the only way to create an instance, so each field refers to a view that was found.
 */
public final class FragmentWorkBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialTextView header;

  @NonNull
  public final EditableListInput inputChantier;

  @NonNull
  public final EditableListInput inputDescription;

  @NonNull
  public final EditableListInput inputType;

  /**
   * Stores the views as given; the null checks have already been done in bind.
   */
  private FragmentWorkBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialTextView header, @NonNull EditableListInput inputChantier,
      @NonNull EditableListInput inputDescription, @NonNull EditableListInput inputType) {
    this.rootView = rootView;
    this.header = header;
    this.inputChantier = inputChantier;
    this.inputDescription = inputDescription;
    this.inputType = inputType;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkBinding inflate(@NonNull LayoutInflater inflater) {
    // The tree is created with a null parent, so the caller must attach getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the new root for bind; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.fragment_work, parent, false);
    // addView throws NullPointerException if attachToParent is true but parent is null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view makes its break jump to the throw with id set to that view's id. For example,
    // a layout without input_description leaves id at R.id.input_description, and input_type is
    // never looked up.
    missingId: {
      id = R.id.header;
      MaterialTextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.input_chantier;
      EditableListInput inputChantier = ViewBindings.findChildViewById(rootView, id);
      if (inputChantier == null) {
        break missingId;
      }

      id = R.id.input_description;
      EditableListInput inputDescription = ViewBindings.findChildViewById(rootView, id);
      if (inputDescription == null) {
        break missingId;
      }

      id = R.id.input_type;
      EditableListInput inputType = ViewBindings.findChildViewById(rootView, id);
      if (inputType == null) {
        break missingId;
      }

      // A root that is not a LinearLayoutCompat throws ClassCastException here.
      return new FragmentWorkBinding((LinearLayoutCompat) rootView, header, inputChantier,
          inputDescription, inputType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
