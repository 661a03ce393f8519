/*
 * Holds the views of the fragment_day_activity_chart_dialog layout: OK and cancel buttons, a
 * header button, and four TextInputLayout wrappers with four TextInputEditText fields for comment,
 * start time, end time and total time. inflate reads the layout and passes the root to bind. bind
 * finds the eleven views by ID, casts the root to RelativeLayout and returns a binding whose
 * fields are all non-null. A missing view ends the lookup early and raises NullPointerException
 * naming its ID.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentDayActivityChartDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  /**
   * Each of the four inputs needs both its wrapper and its edit text present, since bind looks
   * them up under separate IDs.
   */
  @NonNull
  public final TextInputLayout layoutComment;

  @NonNull
  public final TextInputLayout layoutEndTime;

  @NonNull
  public final TextInputLayout layoutStartTime;

  @NonNull
  public final TextInputLayout layoutTotalTime;

  @NonNull
  public final MaterialButton lblHeader;

  @NonNull
  public final TextInputEditText txtComment;

  @NonNull
  public final TextInputEditText txtEndTime;

  @NonNull
  public final TextInputEditText txtStartTime;

  @NonNull
  public final TextInputEditText txtTotalTime;

  /**
   * Private: only bind creates instances, and only after every lookup has succeeded.
   */
  private FragmentDayActivityChartDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnOk,
      @NonNull TextInputLayout layoutComment, @NonNull TextInputLayout layoutEndTime,
      @NonNull TextInputLayout layoutStartTime, @NonNull TextInputLayout layoutTotalTime,
      @NonNull MaterialButton lblHeader, @NonNull TextInputEditText txtComment,
      @NonNull TextInputEditText txtEndTime, @NonNull TextInputEditText txtStartTime,
      @NonNull TextInputEditText txtTotalTime) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.layoutComment = layoutComment;
    this.layoutEndTime = layoutEndTime;
    this.layoutStartTime = layoutStartTime;
    this.layoutTotalTime = layoutTotalTime;
    this.lblHeader = lblHeader;
    this.txtComment = txtComment;
    this.txtEndTime = txtEndTime;
    this.txtStartTime = txtStartTime;
    this.txtTotalTime = txtTotalTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root is neither attached nor given layout params
   * by a parent.
   */
  @NonNull
  public static FragmentDayActivityChartDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDayActivityChartDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root rather than the parent, and
    // bind needs that root. Attaching happens afterwards and requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_day_activity_chart_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDayActivityChartDialogBinding bind(@NonNull View rootView) {
    // Lookups run in constructor argument order. The ID is assigned before each one, so a break
    // leaves id pointing at the view that was not found.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.layout_comment;
      TextInputLayout layoutComment = ViewBindings.findChildViewById(rootView, id);
      if (layoutComment == null) {
        break missingId;
      }

      id = R.id.layout_end_time;
      TextInputLayout layoutEndTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutEndTime == null) {
        break missingId;
      }

      id = R.id.layout_start_time;
      TextInputLayout layoutStartTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutStartTime == null) {
        break missingId;
      }

      id = R.id.layout_total_time;
      TextInputLayout layoutTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutTotalTime == null) {
        break missingId;
      }

      id = R.id.lbl_header;
      // lblHeader is declared a MaterialButton, so a view of another class under lbl_header throws
      // ClassCastException at this assignment instead of reaching the missing-ID path.
      MaterialButton lblHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblHeader == null) {
        break missingId;
      }

      id = R.id.txt_comment;
      TextInputEditText txtComment = ViewBindings.findChildViewById(rootView, id);
      if (txtComment == null) {
        break missingId;
      }

      id = R.id.txt_end_time;
      TextInputEditText txtEndTime = ViewBindings.findChildViewById(rootView, id);
      if (txtEndTime == null) {
        break missingId;
      }

      id = R.id.txt_start_time;
      TextInputEditText txtStartTime = ViewBindings.findChildViewById(rootView, id);
      if (txtStartTime == null) {
        break missingId;
      }

      id = R.id.txt_total_time;
      TextInputEditText txtTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalTime == null) {
        break missingId;
      }

      // Casting to RelativeLayout means the layout root must be a RelativeLayout or a subclass.
      // Otherwise ClassCastException is thrown after all eleven lookups have passed.
      return new FragmentDayActivityChartDialogBinding((RelativeLayout) rootView, btnCancel, btnOk,
          layoutComment, layoutEndTime, layoutStartTime, layoutTotalTime, lblHeader, txtComment,
          txtEndTime, txtStartTime, txtTotalTime);
    }
    // A missing view becomes a NullPointerException carrying the full resource name, for example
    // "ca.norvatro.gsflog:id/txt_comment" when the comment field is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
