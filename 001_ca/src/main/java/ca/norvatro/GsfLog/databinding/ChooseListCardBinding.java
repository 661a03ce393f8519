/*
 * Binds the choose_list_card layout: a ConstraintLayout with a title TextView and a remove button.
 * bind looks up item_title and then remove_item under the given root and throws a
 * NullPointerException naming the first missing id. Otherwise, it wraps the root and both views in
 * a new instance.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class ChooseListCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final MaterialButton removeItem;

  /**
   * Stores the three references as given; only bind guarantees they are non-null.
   */
  private ChooseListCardBinding(@NonNull ConstraintLayout rootView, @NonNull TextView itemTitle,
      @NonNull MaterialButton removeItem) {
    this.rootView = rootView;
    this.itemTitle = itemTitle;
    this.removeItem = removeItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChooseListCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseListCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.choose_list_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseListCardBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the missing one.
    int id;
    // The lookup order decides the error: if both views are absent, item_title is the one named.
    missingId: {
      id = R.id.item_title;
      // The result is cast to the declared type without a check, so a view with this id but
      // another type throws ClassCastException.
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.remove_item;
      MaterialButton removeItem = ViewBindings.findChildViewById(rootView, id);
      if (removeItem == null) {
        break missingId;
      }

      return new ChooseListCardBinding((ConstraintLayout) rootView, itemTitle, removeItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
