/*
 * Binds the layout_day_activity layout: a card, a DayActivityChartView and seven labels for the
 * date, times, total, comment and machine name. Unlike a binding with its own root, inflate adds
 * the layout's views straight into a parent the caller must supply. It then binds that parent, so
 * the binding's root is the caller's own ViewGroup. bind looks up each view by id, in order, and
 * throws naming the first one that is missing.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.DayActivityChart.DayActivityChartView;
import ca.norvatro.gsflog.R;

import com.google.android.material.card.MaterialCardView;

/**
 * The root is typed as a plain View because bind accepts whatever view it is given and does not
 * cast it.
 */
public final class LayoutDayActivityBinding implements ViewBinding {
  /**
   * When created through inflate, this is the caller's parent, not a view inflated from the
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final DayActivityChartView dayActivityChartView;

  @NonNull
  public final TextView lblComment;

  @NonNull
  public final TextView lblDate;

  @NonNull
  public final TextView lblDay;

  @NonNull
  public final TextView lblEnd;

  @NonNull
  public final TextView lblMachineName;

  @NonNull
  public final TextView lblStart;

  @NonNull
  public final TextView lblTotal;

  private LayoutDayActivityBinding(@NonNull View rootView, @NonNull MaterialCardView card,
      @NonNull DayActivityChartView dayActivityChartView, @NonNull TextView lblComment,
      @NonNull TextView lblDate, @NonNull TextView lblDay, @NonNull TextView lblEnd,
      @NonNull TextView lblMachineName, @NonNull TextView lblStart, @NonNull TextView lblTotal) {
    this.rootView = rootView;
    this.card = card;
    this.dayActivityChartView = dayActivityChartView;
    this.lblComment = lblComment;
    this.lblDate = lblDate;
    this.lblDay = lblDay;
    this.lblEnd = lblEnd;
    this.lblMachineName = lblMachineName;
    this.lblStart = lblStart;
    this.lblTotal = lblTotal;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no overload without a parent, because the layout's views must go into an existing
   * container.
   */
  @NonNull
  public static LayoutDayActivityBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced when the code runs, so this check rejects a null parent before
    // inflating and names the argument in the exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent because parent is non-null,
    // so no separate addView is needed.
    inflater.inflate(R.layout.layout_day_activity, parent);
    // Binds the parent itself, so every lookup searches all of parent's children, not only the
    // views just inflated.
    return bind(parent);
  }

  @NonNull
  public static LayoutDayActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Nine lookups run in field order; the first null result breaks out with id still holding that
    // lookup's id. For example, if lbl_end is missing, id is R.id.lbl_end, and lbl_machine_name,
    // lbl_start and lbl_total are never looked up.
    missingId: {
      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.day_activity_chart_view;
      DayActivityChartView dayActivityChartView = ViewBindings.findChildViewById(rootView, id);
      if (dayActivityChartView == null) {
        break missingId;
      }

      id = R.id.lbl_comment;
      TextView lblComment = ViewBindings.findChildViewById(rootView, id);
      if (lblComment == null) {
        break missingId;
      }

      id = R.id.lbl_date;
      TextView lblDate = ViewBindings.findChildViewById(rootView, id);
      if (lblDate == null) {
        break missingId;
      }

      id = R.id.lbl_day;
      TextView lblDay = ViewBindings.findChildViewById(rootView, id);
      if (lblDay == null) {
        break missingId;
      }

      id = R.id.lbl_end;
      TextView lblEnd = ViewBindings.findChildViewById(rootView, id);
      if (lblEnd == null) {
        break missingId;
      }

      id = R.id.lbl_machine_name;
      TextView lblMachineName = ViewBindings.findChildViewById(rootView, id);
      if (lblMachineName == null) {
        break missingId;
      }

      id = R.id.lbl_start;
      TextView lblStart = ViewBindings.findChildViewById(rootView, id);
      if (lblStart == null) {
        break missingId;
      }

      id = R.id.lbl_total;
      TextView lblTotal = ViewBindings.findChildViewById(rootView, id);
      if (lblTotal == null) {
        break missingId;
      }

      // No cast is made, so any View root is accepted, unlike bindings that require a specific
      // layout type.
      return new LayoutDayActivityBinding(rootView, card, dayActivityChartView, lblComment, lblDate,
          lblDay, lblEnd, lblMachineName, lblStart, lblTotal);
    }
    // Resolves the failed id to its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
