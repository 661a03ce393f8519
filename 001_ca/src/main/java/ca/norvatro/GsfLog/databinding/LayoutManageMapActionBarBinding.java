/*
 * Binds the manage-map action bar layout, whose root is a LinearLayout, to its two
 * MaterialButtons. The inflate overloads create the tree and call bind, and bind can also wrap a
 * tree inflated elsewhere. Construction happens only when both buttons are found.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class LayoutManageMapActionBarBinding implements ViewBinding {

  /**
   * The root is typed as a LinearLayout, unlike the ConstraintLayout roots used in the other
   * layouts here.
   */
  private final LinearLayout rootView;

  public final MaterialButton headerCloud;

  public final MaterialButton headerGsflog;

  private LayoutManageMapActionBarBinding(LinearLayout rootView, MaterialButton headerCloud,
      MaterialButton headerGsflog) {
    this.rootView = rootView;
    this.headerCloud = headerCloud;
    this.headerGsflog = headerGsflog;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutManageMapActionBarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutManageMapActionBarBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches the view, so bind always receives the LinearLayout root rather than
    // the parent.
    View root = inflater.inflate(R.layout.layout_manage_map_action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutManageMapActionBarBinding bind(View rootView) {
    int id;
    // header_cloud is searched first. If it is absent, the break keeps its ID and header_gsflog is
    // never looked up.
    missingId: {
      id = R.id.header_cloud;
      MaterialButton headerCloud = ViewBindings.findChildViewById(rootView, id);
      if (headerCloud == null) {
        break missingId;
      }

      id = R.id.header_gsflog;
      MaterialButton headerGsflog = ViewBindings.findChildViewById(rootView, id);
      if (headerGsflog == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException.
      return new LayoutManageMapActionBarBinding((LinearLayout) rootView, headerCloud, headerGsflog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
