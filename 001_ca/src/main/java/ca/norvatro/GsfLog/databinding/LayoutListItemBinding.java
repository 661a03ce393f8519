/*
 * Binds a layout whose root is itself a TextView, so the root and the single public field lblItem
 * are the same view object. No child lookups occur.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import ca.norvatro.gsflog.R;

public final class LayoutListItemBinding implements ViewBinding {

  private final TextView rootView;

  public final TextView lblItem;

  private LayoutListItemBinding(TextView rootView, TextView lblItem) {
    this.rootView = rootView;
    this.lblItem = lblItem;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  public static LayoutListItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutListItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A null root is rejected explicitly with a NullPointerException naming rootView. Without this
   * check, a null root would be cast and stored in both fields.
   */
  public static LayoutListItemBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than TextView throws ClassCastException here.
    TextView lblItem = (TextView) rootView;

    return new LayoutListItemBinding((TextView) rootView, lblItem);
  }
}
