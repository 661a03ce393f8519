/*
 * Binds the power-problem dialog layout to a footer button, a header button and a
 * MaterialCardViewClickThrough under a ConstraintLayout root. Inflate creates the tree and passes
 * it to bind, and bind also takes trees inflated elsewhere. An instance is built only after all
 * three lookups succeed.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.MaterialCardViewClickThrough;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class LayoutPowerProblemDialogBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final MaterialButton btnFooter;

  public final MaterialButton btnHeader;

  public final MaterialCardViewClickThrough btnWork;

  private LayoutPowerProblemDialogBinding(ConstraintLayout rootView, MaterialButton btnFooter,
      MaterialButton btnHeader, MaterialCardViewClickThrough btnWork) {
    this.rootView = rootView;
    this.btnFooter = btnFooter;
    this.btnHeader = btnHeader;
    this.btnWork = btnWork;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutPowerProblemDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutPowerProblemDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout's own root. The
    // optional addView below attaches it only on request.
    View root = inflater.inflate(R.layout.layout_power_problem_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutPowerProblemDialogBinding bind(View rootView) {
    int id;
    // The lookups run in this order: btn_footer, btn_header, btn_work. The first null result
    // breaks out with id set to that view's ID, and the later searches are skipped.
    missingId: {
      id = R.id.btn_footer;
      MaterialButton btnFooter = ViewBindings.findChildViewById(rootView, id);
      if (btnFooter == null) {
        break missingId;
      }

      id = R.id.btn_header;
      MaterialButton btnHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnHeader == null) {
        break missingId;
      }

      id = R.id.btn_work;
      MaterialCardViewClickThrough btnWork = ViewBindings.findChildViewById(rootView, id);
      if (btnWork == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; otherwise this cast throws ClassCastException.
      return new LayoutPowerProblemDialogBinding((ConstraintLayout) rootView, btnFooter, btnHeader,
          btnWork);
    }
    // The saved ID is turned into its resource name, so the NullPointerException names the first
    // missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
