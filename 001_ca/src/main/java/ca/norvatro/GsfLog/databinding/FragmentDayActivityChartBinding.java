/*
 * Holds the views of the fragment_day_activity_chart layout: a card, the DayActivityChartView and
 * six text labels for date, day, start, end, machine name and total. Callers either inflate the
 * layout, optionally attaching it to a parent, or hand an existing root to bind. Both paths yield
 * a binding only when all eight views are found. bind checks them in declaration order and stops
 * at the first null, reporting that ID in a NullPointerException.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.DayActivityChart.DayActivityChartView;
import ca.norvatro.gsflog.R;

import com.google.android.material.card.MaterialCardView;

public final class FragmentDayActivityChartBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView card;

  /**
   * If the view under day_activity_chart_view is of another class, the assignment in bind throws
   * ClassCastException rather than taking the missing-ID path.
   */
  @NonNull
  public final DayActivityChartView dayActivityChartView;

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

  private FragmentDayActivityChartBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView card, @NonNull DayActivityChartView dayActivityChartView,
      @NonNull TextView lblDate, @NonNull TextView lblDay, @NonNull TextView lblEnd,
      @NonNull TextView lblMachineName, @NonNull TextView lblStart, @NonNull TextView lblTotal) {
    this.rootView = rootView;
    this.card = card;
    this.dayActivityChartView = dayActivityChartView;
    this.lblDate = lblDate;
    this.lblDay = lblDay;
    this.lblEnd = lblEnd;
    this.lblMachineName = lblMachineName;
    this.lblStart = lblStart;
    this.lblTotal = lblTotal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no container to resolve against
   * and the root is not attached. The caller must add it itself.
   */
  @NonNull
  public static FragmentDayActivityChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDayActivityChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_day_activity_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDayActivityChartBinding bind(@NonNull View rootView) {
    // The labeled block lets each failed lookup leave with break missingId, skipping the
    // constructor call. id keeps the last ID tried, so the code after the block can name it.
    int id;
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

      // The root is cast to FrameLayout and stored apart from the card, which bind found as a
      // descendant of that root.
      return new FragmentDayActivityChartBinding((FrameLayout) rootView, card, dayActivityChartView,
          lblDate, lblDay, lblEnd, lblMachineName, lblStart, lblTotal);
    }
    // If lbl_start and lbl_total are both absent, the lookup halts at lbl_start and the message
    // ends in "id/lbl_start".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
