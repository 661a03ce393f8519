/*
 * Gives the main screen typed, non-null handles to twenty-one views: buttons, image views, a
 * clock, an operator label, two fragment containers, two nested layouts and two plain View
 * children. inflate expands R.layout.activity_main and passes its root to bind. bind searches for
 * each id in alphabetical field order, stops at the first missing view and throws a
 * NullPointerException naming it. When all are present, bind passes them positionally to the
 * private constructor, so every public field is non-null on any instance, and getRoot returns the
 * LinearLayout root.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.GsfLog.CustomTextClock;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * batteryAlert is one of four ImageView fields, together with imgCloud, imgFm and imgTimer.
   */
  @NonNull
  public final ImageView batteryAlert;

  /**
   * Nine fields share the MaterialButton type, the eight btn fields plus dynamicView, so mixing
   * them up in the constructor call would compile yet bind the wrong buttons.
   */
  @NonNull
  public final MaterialButton btnAddWaypoint;

  @NonNull
  public final MaterialButton btnChangeUser;

  @NonNull
  public final MaterialButton btnInvalidDateTime;

  @NonNull
  public final MaterialButton btnOperator;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final MaterialButton btnTransfer;

  @NonNull
  public final MaterialButton btnTransferFm;

  @NonNull
  public final MaterialButton btnWorksite;

  /**
   * dataFragment and displayFragment hold only the FragmentContainerView hosts; the binding gives
   * no access to whatever fragments they contain.
   */
  @NonNull
  public final FragmentContainerView dataFragment;

  @NonNull
  public final FragmentContainerView displayFragment;

  /**
   * divider4 and headerDivider are bound as plain View, so only base View operations are available
   * on them without a cast.
   */
  @NonNull
  public final View divider4;

  /**
   * Bound as a MaterialButton, the type the layout must declare under dynamic_view.
   */
  @NonNull
  public final MaterialButton dynamicView;

  @NonNull
  public final View headerDivider;

  @NonNull
  public final ImageView imgCloud;

  @NonNull
  public final ImageView imgFm;

  @NonNull
  public final ImageView imgTimer;

  /**
   * layoutFragments and layoutHeader are containers inside the root. Their own children are still
   * found by lookups that start at the root, so nesting depth does not change bind.
   */
  @NonNull
  public final LinearLayout layoutFragments;

  @NonNull
  public final ConstraintLayout layoutHeader;

  /**
   * Typed as CustomTextClock from the ca.norvatro.GsfLog package; the view under lbl_hour must be
   * of that class or bind fails with a ClassCastException.
   */
  @NonNull
  public final CustomTextClock lblHour;

  @NonNull
  public final TextView lblOperator;

  /**
   * Takes the twenty-one views in the same alphabetical order bind finds them. It only stores
   * them, so any check for presence must happen before this call.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView batteryAlert,
      @NonNull MaterialButton btnAddWaypoint, @NonNull MaterialButton btnChangeUser,
      @NonNull MaterialButton btnInvalidDateTime, @NonNull MaterialButton btnOperator,
      @NonNull MaterialButton btnSettings, @NonNull MaterialButton btnTransfer,
      @NonNull MaterialButton btnTransferFm, @NonNull MaterialButton btnWorksite,
      @NonNull FragmentContainerView dataFragment,
      @NonNull FragmentContainerView displayFragment, @NonNull View divider4,
      @NonNull MaterialButton dynamicView, @NonNull View headerDivider, @NonNull ImageView imgCloud,
      @NonNull ImageView imgFm, @NonNull ImageView imgTimer, @NonNull LinearLayout layoutFragments,
      @NonNull ConstraintLayout layoutHeader, @NonNull CustomTextClock lblHour,
      @NonNull TextView lblOperator) {
    this.rootView = rootView;
    this.batteryAlert = batteryAlert;
    this.btnAddWaypoint = btnAddWaypoint;
    this.btnChangeUser = btnChangeUser;
    this.btnInvalidDateTime = btnInvalidDateTime;
    this.btnOperator = btnOperator;
    this.btnSettings = btnSettings;
    this.btnTransfer = btnTransfer;
    this.btnTransferFm = btnTransferFm;
    this.btnWorksite = btnWorksite;
    this.dataFragment = dataFragment;
    this.displayFragment = displayFragment;
    this.divider4 = divider4;
    this.dynamicView = dynamicView;
    this.headerDivider = headerDivider;
    this.imgCloud = imgCloud;
    this.imgFm = imgFm;
    this.imgTimer = imgTimer;
    this.layoutFragments = layoutFragments;
    this.layoutHeader = layoutHeader;
    this.lblHour = lblHour;
    this.lblOperator = lblOperator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach; placing the returned root is left to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own; attachToParent decides below and needs a non-null
    // parent when true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attachment, so a missing view throws while the root is already
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run alphabetically by field name, so with several views absent the exception names
      // the earliest, for example battery_alert before img_cloud.
      id = R.id.battery_alert;
      ImageView batteryAlert = ViewBindings.findChildViewById(rootView, id);
      if (batteryAlert == null) {
        break missingId;
      }

      id = R.id.btn_add_waypoint;
      MaterialButton btnAddWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWaypoint == null) {
        break missingId;
      }

      id = R.id.btn_change_user;
      MaterialButton btnChangeUser = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeUser == null) {
        break missingId;
      }

      id = R.id.btn_invalid_date_time;
      MaterialButton btnInvalidDateTime = ViewBindings.findChildViewById(rootView, id);
      if (btnInvalidDateTime == null) {
        break missingId;
      }

      id = R.id.btn_operator;
      MaterialButton btnOperator = ViewBindings.findChildViewById(rootView, id);
      if (btnOperator == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_transfer;
      MaterialButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.btn_transfer_fm;
      MaterialButton btnTransferFm = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferFm == null) {
        break missingId;
      }

      id = R.id.btn_worksite;
      MaterialButton btnWorksite = ViewBindings.findChildViewById(rootView, id);
      if (btnWorksite == null) {
        break missingId;
      }

      id = R.id.data_fragment;
      FragmentContainerView dataFragment = ViewBindings.findChildViewById(rootView, id);
      if (dataFragment == null) {
        break missingId;
      }

      id = R.id.display_fragment;
      FragmentContainerView displayFragment = ViewBindings.findChildViewById(rootView, id);
      if (displayFragment == null) {
        break missingId;
      }

      id = R.id.divider4;
      // Looked up as plain View, so any view class under divider4 satisfies this check.
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.dynamic_view;
      MaterialButton dynamicView = ViewBindings.findChildViewById(rootView, id);
      if (dynamicView == null) {
        break missingId;
      }

      id = R.id.header_divider;
      View headerDivider = ViewBindings.findChildViewById(rootView, id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.img_cloud;
      ImageView imgCloud = ViewBindings.findChildViewById(rootView, id);
      if (imgCloud == null) {
        break missingId;
      }

      id = R.id.img_fm;
      ImageView imgFm = ViewBindings.findChildViewById(rootView, id);
      if (imgFm == null) {
        break missingId;
      }

      id = R.id.img_timer;
      ImageView imgTimer = ViewBindings.findChildViewById(rootView, id);
      if (imgTimer == null) {
        break missingId;
      }

      id = R.id.layout_fragments;
      LinearLayout layoutFragments = ViewBindings.findChildViewById(rootView, id);
      if (layoutFragments == null) {
        break missingId;
      }

      id = R.id.layout_header;
      ConstraintLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.lbl_hour;
      CustomTextClock lblHour = ViewBindings.findChildViewById(rootView, id);
      if (lblHour == null) {
        break missingId;
      }

      id = R.id.lbl_operator;
      TextView lblOperator = ViewBindings.findChildViewById(rootView, id);
      if (lblOperator == null) {
        break missingId;
      }

      // Runs only after every lookup succeeded; the arguments must stay in the constructor's
      // order, and the root cast requires a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, batteryAlert, btnAddWaypoint,
          btnChangeUser, btnInvalidDateTime, btnOperator, btnSettings, btnTransfer, btnTransferFm,
          btnWorksite, dataFragment, displayFragment, divider4, dynamicView, headerDivider,
          imgCloud, imgFm, imgTimer, layoutFragments, layoutHeader, lblHour, lblOperator);
    }
    // The reported name comes from id as last assigned, since each break leaves it at the view
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
