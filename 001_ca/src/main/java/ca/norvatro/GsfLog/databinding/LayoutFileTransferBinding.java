/*
 * Wraps the inflated file-transfer layout so callers reach its five child views through typed
 * final fields instead of repeated lookups. Either inflate overload builds the view tree and
 * passes it to bind, and bind can also be called on a tree inflated elsewhere. In both routes an
 * instance is created only after every child lookup succeeds, so no public field is ever null.
 * Each instance stays tied to the one tree it was built from.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

public final class LayoutFileTransferBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final MaterialButton btnError;

  public final Guideline guideline2;

  public final AppCompatImageView imgCompleted;

  public final MaterialTextView lblFileName;

  public final LinearProgressIndicator progressBar;

  private LayoutFileTransferBinding(ConstraintLayout rootView, MaterialButton btnError,
      Guideline guideline2, AppCompatImageView imgCompleted, MaterialTextView lblFileName,
      LinearProgressIndicator progressBar) {
    this.rootView = rootView;
    this.btnError = btnError;
    this.guideline2 = guideline2;
    this.imgCompleted = imgCompleted;
    this.lblFileName = lblFileName;
    this.progressBar = progressBar;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutFileTransferBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutFileTransferBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when a parent is given, so the parent
    // only supplies layout parameters. Attaching is done by hand just below, which lets bind
    // receive the inflated root instead of the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.layout_file_transfer, parent, false);
    // Passing true with a null parent fails on addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutFileTransferBinding bind(View rootView) {
    int id;
    // Each step sets id before its search, so a null result breaks out with id holding that exact
    // view's ID and skips the later lookups. Only the first missing view in this order is
    // reported.
    missingId: {
      id = R.id.btn_error;
      MaterialButton btnError = ViewBindings.findChildViewById(rootView, id);
      if (btnError == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.img_completed;
      AppCompatImageView imgCompleted = ViewBindings.findChildViewById(rootView, id);
      if (imgCompleted == null) {
        break missingId;
      }

      id = R.id.lbl_file_name;
      MaterialTextView lblFileName = ViewBindings.findChildViewById(rootView, id);
      if (lblFileName == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new LayoutFileTransferBinding((ConstraintLayout) rootView, btnError, guideline2,
          imgCompleted, lblFileName, progressBar);
    }
    // The numeric ID is turned into its resource name for the message, so a missing progress bar
    // is reported by the name of R.id.progress_bar rather than by an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
