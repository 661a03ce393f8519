/*
 * Binds the fragment_paused_work_event_dialog layout: a RelativeLayout root holding a finish
 * button, a Chronometer, a footer, a WorkEventGridView, a header and a comment field. inflate
 * creates the tree from the layout and hands its root to bind. bind resolves each child by id, one
 * at a time, and builds the holder only when all of them exist. Otherwise it throws an exception
 * that names the first id it did not find. Callers then reach the views through the public final
 * fields.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;
import ca.norvatro.gsflog.WorkEvent.WorkEventGridView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A binding can only come from bind, which passes in views it has already checked for null, so
 * code holding a binding may use any field directly.
 */
public final class FragmentPausedWorkEventDialogBinding implements ViewBinding {
  /**
   * getRoot returns this with the RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnFinish;

  @NonNull
  public final Chronometer chronometer;

  @NonNull
  public final ConstraintLayout footer;

  @NonNull
  public final WorkEventGridView gridView;

  @NonNull
  public final LinearLayoutCompat header;

  /**
   * layoutComment and txtComment are separate fields: the first is the TextInputLayout container
   * and the second is the TextInputEditText inside it, which holds the typed text.
   */
  @NonNull
  public final TextInputLayout layoutComment;

  @NonNull
  public final TextInputEditText txtComment;

  private FragmentPausedWorkEventDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnFinish, @NonNull Chronometer chronometer,
      @NonNull ConstraintLayout footer, @NonNull WorkEventGridView gridView,
      @NonNull LinearLayoutCompat header, @NonNull TextInputLayout layoutComment,
      @NonNull TextInputEditText txtComment) {
    this.rootView = rootView;
    this.btnFinish = btnFinish;
    this.chronometer = chronometer;
    this.footer = footer;
    this.gridView = gridView;
    this.header = header;
    this.layoutComment = layoutComment;
    this.txtComment = txtComment;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPausedWorkEventDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root receives no layout params from a container and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPausedWorkEventDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is kept false so inflate returns the new root itself, which bind needs as
    // rootView, rather than the parent.
    View root = inflater.inflate(R.layout.fragment_paused_work_event_dialog, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPausedWorkEventDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in a fixed order and the first null one jumps to the throw after this block.
    // For example, if footer is absent, the btn_finish and chronometer lookups succeed, id is left
    // as R.id.footer, and no later id is checked.
    missingId: {
      id = R.id.btn_finish;
      MaterialButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.chronometer;
      Chronometer chronometer = ViewBindings.findChildViewById(rootView, id);
      if (chronometer == null) {
        break missingId;
      }

      id = R.id.footer;
      ConstraintLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.gridView;
      WorkEventGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayoutCompat header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.layout_comment;
      TextInputLayout layoutComment = ViewBindings.findChildViewById(rootView, id);
      if (layoutComment == null) {
        break missingId;
      }

      id = R.id.txt_comment;
      TextInputEditText txtComment = ViewBindings.findChildViewById(rootView, id);
      if (txtComment == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind receives a root that is not a RelativeLayout.
      return new FragmentPausedWorkEventDialogBinding((RelativeLayout) rootView, btnFinish,
          chronometer, footer, gridView, header, layoutComment, txtComment);
    }
    // Turns the id into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
