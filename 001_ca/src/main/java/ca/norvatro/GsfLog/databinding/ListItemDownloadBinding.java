/*
 * Binds a list row layout holding an image and two text views, date and name, under a
 * ConstraintLayout root. inflate, with or without a parent, leads to bind, which looks up img,
 * txtDate and txtName in that order and throws for the first missing one.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

public final class ListItemDownloadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView img;

  @NonNull
  public final TextView txtDate;

  @NonNull
  public final TextView txtName;

  private ListItemDownloadBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView img, @NonNull TextView txtDate, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.img = img;
    this.txtDate = txtDate;
    this.txtName = txtName;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false gives the row the parent's layout params without
    // adding it; the root is added only when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_download, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemDownloadBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.img;
      AppCompatImageView img = ViewBindings.findChildViewById(rootView, id);
      if (img == null) {
        break missingId;
      }

      id = R.id.txtDate;
      TextView txtDate = ViewBindings.findChildViewById(rootView, id);
      if (txtDate == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // All three ids were found; the cast fails with ClassCastException if the row root is not a
      // ConstraintLayout.
      return new ListItemDownloadBinding((ConstraintLayout) rootView, img, txtDate, txtName);
    }
    // If txtDate is absent, the message names txtDate and txtName is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
