/*
 * Binds the fm-module layout to seven typed children, six TextViews and a ProgressBar, which are
 * held in public final fields next to the private ConstraintLayout root. Either inflate overload
 * creates the tree and hands it to bind, and bind also accepts a tree inflated elsewhere. In both
 * routes the object exists only when all seven lookups succeed.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

public final class LayoutFmModuleBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final TextView label;

  public final TextView lblError;

  public final TextView lblInput;

  public final TextView lblMachineName;

  public final TextView lblOutput;

  public final TextView lblTime;

  public final ProgressBar progressBar;

  /**
   * The constructor is private, so instances come only through bind, which has already rejected
   * every missing child.
   */
  private LayoutFmModuleBinding(ConstraintLayout rootView, TextView label, TextView lblError,
      TextView lblInput, TextView lblMachineName, TextView lblOutput, TextView lblTime,
      ProgressBar progressBar) {
    this.rootView = rootView;
    this.label = label;
    this.lblError = lblError;
    this.lblInput = lblInput;
    this.lblMachineName = lblMachineName;
    this.lblOutput = lblOutput;
    this.lblTime = lblTime;
    this.progressBar = progressBar;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutFmModuleBinding inflate(LayoutInflater inflater) {
    // With no parent, the root's own layout attributes get no container to turn them into
    // LayoutParams. Whoever adds the root later supplies them.
    return inflate(inflater, null, false);
  }

  public static LayoutFmModuleBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent, if any, supplies LayoutParams but is not attached here. Attaching happens only
    // on request and only after inflation.
    View root = inflater.inflate(R.layout.layout_fm_module, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutFmModuleBinding bind(View rootView) {
    int id;
    // The labeled block is the single exit for all seven checks. For example, if lbl_output is
    // absent, the break leaves id equal to R.id.lbl_output, and lbl_time and progress_bar are
    // never searched.
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.lbl_error;
      TextView lblError = ViewBindings.findChildViewById(rootView, id);
      if (lblError == null) {
        break missingId;
      }

      id = R.id.lbl_input;
      TextView lblInput = ViewBindings.findChildViewById(rootView, id);
      if (lblInput == null) {
        break missingId;
      }

      id = R.id.lbl_machine_name;
      TextView lblMachineName = ViewBindings.findChildViewById(rootView, id);
      if (lblMachineName == null) {
        break missingId;
      }

      id = R.id.lbl_output;
      TextView lblOutput = ViewBindings.findChildViewById(rootView, id);
      if (lblOutput == null) {
        break missingId;
      }

      id = R.id.lbl_time;
      TextView lblTime = ViewBindings.findChildViewById(rootView, id);
      if (lblTime == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // This cast requires a ConstraintLayout root; any other root type throws ClassCastException
      // here instead of returning a binding.
      return new LayoutFmModuleBinding((ConstraintLayout) rootView, label, lblError, lblInput,
          lblMachineName, lblOutput, lblTime, progressBar);
    }
    // Reached only through a break, so id always names the first absent child. The exception
    // message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
