/*
 * Holds direct references to the views of the activity_time_error layout, so callers can reach
 * them without doing their own lookups. Either inflate method builds the layout and passes its
 * root to bind. bind fetches each required child by id in a fixed order, stops at the first one
 * that is absent, and throws an exception naming it. On success, every field points into the
 * single view tree held by rootView, and main is that same root. The fields are final and are set
 * once in the private constructor.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ActivityTimeErrorBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as main, because bind passes the root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnFix;

  @NonNull
  public final MaterialCardView btnWork;

  @NonNull
  public final MaterialCardView cardGps;

  @NonNull
  public final LinearLayout deviceTimeLayout;

  @NonNull
  public final LinearLayout gpsTimeLayout;

  @NonNull
  public final LinearLayout layoutDeviceVsGps;

  @NonNull
  public final LinearLayout layoutGpsInner;

  @NonNull
  public final LinearLayout layoutInnerWaitingForFix;

  @NonNull
  public final TextView lblDeviceDate;

  @NonNull
  public final TextView lblDeviceTime;

  @NonNull
  public final TextView lblDeviceTimeZone;

  @NonNull
  public final TextView lblGpsDate;

  @NonNull
  public final TextView lblGpsTime;

  @NonNull
  public final TextView lblGpsTimeZone;

  @NonNull
  public final TextView lblValidInvalid;

  /**
   * Not found by id search: bind casts rootView itself into this field, so it and getRoot return
   * one object.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final CircularProgressIndicator progressBar;

  /**
   * Private, so instances come only from bind, which passes no null argument; the constructor only
   * stores references and checks nothing itself.
   */
  private ActivityTimeErrorBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnFix,
      @NonNull MaterialCardView btnWork, @NonNull MaterialCardView cardGps,
      @NonNull LinearLayout deviceTimeLayout, @NonNull LinearLayout gpsTimeLayout,
      @NonNull LinearLayout layoutDeviceVsGps, @NonNull LinearLayout layoutGpsInner,
      @NonNull LinearLayout layoutInnerWaitingForFix, @NonNull TextView lblDeviceDate,
      @NonNull TextView lblDeviceTime, @NonNull TextView lblDeviceTimeZone,
      @NonNull TextView lblGpsDate, @NonNull TextView lblGpsTime, @NonNull TextView lblGpsTimeZone,
      @NonNull TextView lblValidInvalid, @NonNull ConstraintLayout main,
      @NonNull CircularProgressIndicator progressBar) {
    this.rootView = rootView;
    this.btnFix = btnFix;
    this.btnWork = btnWork;
    this.cardGps = cardGps;
    this.deviceTimeLayout = deviceTimeLayout;
    this.gpsTimeLayout = gpsTimeLayout;
    this.layoutDeviceVsGps = layoutDeviceVsGps;
    this.layoutGpsInner = layoutGpsInner;
    this.layoutInnerWaitingForFix = layoutInnerWaitingForFix;
    this.lblDeviceDate = lblDeviceDate;
    this.lblDeviceTime = lblDeviceTime;
    this.lblDeviceTimeZone = lblDeviceTimeZone;
    this.lblGpsDate = lblGpsDate;
    this.lblGpsTime = lblGpsTime;
    this.lblGpsTimeZone = lblGpsTimeZone;
    this.lblValidInvalid = lblValidInvalid;
    this.main = main;
    this.progressBar = progressBar;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent; without a container, the inflater has nothing to build layout params
   * for the root element against.
   */
  @NonNull
  public static ActivityTimeErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTimeErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to build layout params and is told not to attach, so any
    // attaching happens below; if attachToParent is true, parent must be non-null or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_time_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root already inflated from this layout; that root must be a ConstraintLayout, or
   * the casts below throw ClassCastException.
   */
  @NonNull
  public static ActivityTimeErrorBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the missing one.
    int id;
    // Labeled block: any failed lookup breaks out of it, skips the return and falls through to the
    // throw, so only the lookup order decides which id is reported. For example, if btn_fix is
    // present but btn_work and card_gps are both absent, the checks stop at btn_work and the
    // message names btn_work.
    missingId: {
      id = R.id.btn_fix;
      // findChildViewById searches the root's descendants, not the root itself, and yields null
      // when the id is absent or rootView is not a ViewGroup; a found view of another type throws
      // ClassCastException at this assignment.
      MaterialButton btnFix = ViewBindings.findChildViewById(rootView, id);
      if (btnFix == null) {
        break missingId;
      }

      id = R.id.btn_work;
      MaterialCardView btnWork = ViewBindings.findChildViewById(rootView, id);
      if (btnWork == null) {
        break missingId;
      }

      id = R.id.card_gps;
      MaterialCardView cardGps = ViewBindings.findChildViewById(rootView, id);
      if (cardGps == null) {
        break missingId;
      }

      id = R.id.device_time_layout;
      LinearLayout deviceTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceTimeLayout == null) {
        break missingId;
      }

      id = R.id.gps_time_layout;
      LinearLayout gpsTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (gpsTimeLayout == null) {
        break missingId;
      }

      id = R.id.layout_device_vs_gps;
      LinearLayout layoutDeviceVsGps = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceVsGps == null) {
        break missingId;
      }

      id = R.id.layout_gps_inner;
      LinearLayout layoutGpsInner = ViewBindings.findChildViewById(rootView, id);
      if (layoutGpsInner == null) {
        break missingId;
      }

      id = R.id.layout_inner_waiting_for_fix;
      LinearLayout layoutInnerWaitingForFix = ViewBindings.findChildViewById(rootView, id);
      if (layoutInnerWaitingForFix == null) {
        break missingId;
      }

      id = R.id.lbl_device_date;
      TextView lblDeviceDate = ViewBindings.findChildViewById(rootView, id);
      if (lblDeviceDate == null) {
        break missingId;
      }

      id = R.id.lbl_device_time;
      TextView lblDeviceTime = ViewBindings.findChildViewById(rootView, id);
      if (lblDeviceTime == null) {
        break missingId;
      }

      id = R.id.lbl_device_time_zone;
      TextView lblDeviceTimeZone = ViewBindings.findChildViewById(rootView, id);
      if (lblDeviceTimeZone == null) {
        break missingId;
      }

      id = R.id.lbl_gps_date;
      TextView lblGpsDate = ViewBindings.findChildViewById(rootView, id);
      if (lblGpsDate == null) {
        break missingId;
      }

      id = R.id.lbl_gps_time;
      TextView lblGpsTime = ViewBindings.findChildViewById(rootView, id);
      if (lblGpsTime == null) {
        break missingId;
      }

      id = R.id.lbl_gps_time_zone;
      TextView lblGpsTimeZone = ViewBindings.findChildViewById(rootView, id);
      if (lblGpsTimeZone == null) {
        break missingId;
      }

      id = R.id.lbl_valid_invalid;
      TextView lblValidInvalid = ViewBindings.findChildViewById(rootView, id);
      if (lblValidInvalid == null) {
        break missingId;
      }

      // findChildViewById skips the root itself, so main is taken by casting rootView; it is the
      // same object later passed as the first constructor argument.
      ConstraintLayout main = (ConstraintLayout) rootView;

      // Checked after the cast of main, so a missing progress_bar is reported only when all
      // fifteen earlier lookups succeeded.
      id = R.id.progress_bar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so each constructor argument is non-null as the
      // annotations require.
      return new ActivityTimeErrorBinding((ConstraintLayout) rootView, btnFix, btnWork, cardGps,
          deviceTimeLayout, gpsTimeLayout, layoutDeviceVsGps, layoutGpsInner,
          layoutInnerWaitingForFix, lblDeviceDate, lblDeviceTime, lblDeviceTimeZone, lblGpsDate,
          lblGpsTime, lblGpsTimeZone, lblValidInvalid, main, progressBar);
    }
    // The full resource name, e.g. "ca.norvatro.gsflog:id/btn_fix" when btn_fix is the first view
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    // id still holds the failed lookup here, because each break follows its own assignment of id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
