/*
 * Binds the activity_satellites layout to twenty-two typed fields: text views, four image views,
 * nested layouts and a PolarView from the app's gps package. inflate builds the tree and passes it
 * to bind. bind checks twenty-one children by id in a fixed order and takes the root itself as
 * coordinatorLayout. It builds the instance only if no lookup returns null, so every public field
 * of a returned binding refers to a live view. If a child is absent, the id of the first missing
 * one is turned into a resource name and thrown in a NullPointerException.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;
import ca.norvatro.gsflog.gps.PolarView;

public final class ActivitySatellitesBinding implements ViewBinding {
  /**
   * Top view, returned by getRoot; it is the same object as coordinatorLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView BEDNbr;

  @NonNull
  public final TextView GALNbr;

  @NonNull
  public final TextView GLONbr;

  @NonNull
  public final TextView GPSName;

  @NonNull
  public final TextView GPSNbr;

  @NonNull
  public final TextView SatNbr;

  /**
   * Not a child: bind assigns the root view itself here, so this field and getRoot refer to one
   * view, and a change made through either reference affects both.
   */
  @NonNull
  public final ConstraintLayout coordinatorLayout;

  @NonNull
  public final ImageView imgChina;

  @NonNull
  public final ImageView imgEuropeanUnion;

  @NonNull
  public final ImageView imgRussia;

  @NonNull
  public final ImageView imgUnitedStates;

  @NonNull
  public final ConstraintLayout infoView;

  @NonNull
  public final TextView labelLatitude;

  @NonNull
  public final TextView labelLongitude;

  @NonNull
  public final LinearLayout layoutInfo;

  @NonNull
  public final ConstraintLayout layoutLatitude;

  @NonNull
  public final ConstraintLayout layoutLongitude;

  /**
   * Declared with the app's own PolarView type, so the view found under polarView must be a
   * PolarView; otherwise the assignment in bind throws ClassCastException, not the missing-view
   * exception.
   */
  @NonNull
  public final PolarView polarView;

  /**
   * Latitude and longitude each have two text views with separate ids; bind looks them up as
   * latitude 1 and 2, then longitude 1 and 2.
   */
  @NonNull
  public final TextView txtLatitude1;

  @NonNull
  public final TextView txtLatitude2;

  @NonNull
  public final TextView txtLongitude1;

  @NonNull
  public final TextView txtLongitude2;

  /**
   * Private; the only caller is bind, which passes views already checked for null and in the same
   * order as the parameters.
   */
  private ActivitySatellitesBinding(@NonNull ConstraintLayout rootView, @NonNull TextView BEDNbr,
      @NonNull TextView GALNbr, @NonNull TextView GLONbr, @NonNull TextView GPSName,
      @NonNull TextView GPSNbr, @NonNull TextView SatNbr,
      @NonNull ConstraintLayout coordinatorLayout, @NonNull ImageView imgChina,
      @NonNull ImageView imgEuropeanUnion, @NonNull ImageView imgRussia,
      @NonNull ImageView imgUnitedStates, @NonNull ConstraintLayout infoView,
      @NonNull TextView labelLatitude, @NonNull TextView labelLongitude,
      @NonNull LinearLayout layoutInfo, @NonNull ConstraintLayout layoutLatitude,
      @NonNull ConstraintLayout layoutLongitude, @NonNull PolarView polarView,
      @NonNull TextView txtLatitude1, @NonNull TextView txtLatitude2,
      @NonNull TextView txtLongitude1, @NonNull TextView txtLongitude2) {
    this.rootView = rootView;
    this.BEDNbr = BEDNbr;
    this.GALNbr = GALNbr;
    this.GLONbr = GLONbr;
    this.GPSName = GPSName;
    this.GPSNbr = GPSNbr;
    this.SatNbr = SatNbr;
    this.coordinatorLayout = coordinatorLayout;
    this.imgChina = imgChina;
    this.imgEuropeanUnion = imgEuropeanUnion;
    this.imgRussia = imgRussia;
    this.imgUnitedStates = imgUnitedStates;
    this.infoView = infoView;
    this.labelLatitude = labelLatitude;
    this.labelLongitude = labelLongitude;
    this.layoutInfo = layoutInfo;
    this.layoutLatitude = layoutLatitude;
    this.layoutLongitude = layoutLongitude;
    this.polarView = polarView;
    this.txtLatitude1 = txtLatitude1;
    this.txtLatitude2 = txtLatitude2;
    this.txtLongitude1 = txtLongitude1;
    this.txtLongitude2 = txtLongitude2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySatellitesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the returned root is detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySatellitesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always left to the explicit addView below rather than the inflater, so parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_satellites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySatellitesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Before each search, id is set to that view's id, so a break leaves id pointing at the
    // missing view; with the lookups in this order, a missing BEDNbr is reported ahead of any
    // later missing view such as txtLongitude2.
    missingId: {
      id = R.id.BEDNbr;
      TextView BEDNbr = ViewBindings.findChildViewById(rootView, id);
      if (BEDNbr == null) {
        break missingId;
      }

      id = R.id.GALNbr;
      TextView GALNbr = ViewBindings.findChildViewById(rootView, id);
      if (GALNbr == null) {
        break missingId;
      }

      id = R.id.GLONbr;
      TextView GLONbr = ViewBindings.findChildViewById(rootView, id);
      if (GLONbr == null) {
        break missingId;
      }

      id = R.id.GPSName;
      TextView GPSName = ViewBindings.findChildViewById(rootView, id);
      if (GPSName == null) {
        break missingId;
      }

      id = R.id.GPSNbr;
      TextView GPSNbr = ViewBindings.findChildViewById(rootView, id);
      if (GPSNbr == null) {
        break missingId;
      }

      id = R.id.SatNbr;
      TextView SatNbr = ViewBindings.findChildViewById(rootView, id);
      if (SatNbr == null) {
        break missingId;
      }

      // No lookup and no change to id: the root fills this field, so it can never be missing, but
      // the cast throws ClassCastException before the remaining lookups if the root is not a
      // ConstraintLayout.
      ConstraintLayout coordinatorLayout = (ConstraintLayout) rootView;

      id = R.id.img_china;
      ImageView imgChina = ViewBindings.findChildViewById(rootView, id);
      if (imgChina == null) {
        break missingId;
      }

      id = R.id.img_european_union;
      ImageView imgEuropeanUnion = ViewBindings.findChildViewById(rootView, id);
      if (imgEuropeanUnion == null) {
        break missingId;
      }

      id = R.id.img_russia;
      ImageView imgRussia = ViewBindings.findChildViewById(rootView, id);
      if (imgRussia == null) {
        break missingId;
      }

      id = R.id.img_united_states;
      ImageView imgUnitedStates = ViewBindings.findChildViewById(rootView, id);
      if (imgUnitedStates == null) {
        break missingId;
      }

      // infoView, layout_latitude and layout_longitude are ConstraintLayouts nested under the
      // root, while layout_info is a LinearLayout; each must have that type to be assigned here.
      id = R.id.infoView;
      ConstraintLayout infoView = ViewBindings.findChildViewById(rootView, id);
      if (infoView == null) {
        break missingId;
      }

      id = R.id.labelLatitude;
      TextView labelLatitude = ViewBindings.findChildViewById(rootView, id);
      if (labelLatitude == null) {
        break missingId;
      }

      id = R.id.labelLongitude;
      TextView labelLongitude = ViewBindings.findChildViewById(rootView, id);
      if (labelLongitude == null) {
        break missingId;
      }

      id = R.id.layout_info;
      LinearLayout layoutInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutInfo == null) {
        break missingId;
      }

      id = R.id.layout_latitude;
      ConstraintLayout layoutLatitude = ViewBindings.findChildViewById(rootView, id);
      if (layoutLatitude == null) {
        break missingId;
      }

      id = R.id.layout_longitude;
      ConstraintLayout layoutLongitude = ViewBindings.findChildViewById(rootView, id);
      if (layoutLongitude == null) {
        break missingId;
      }

      id = R.id.polarView;
      PolarView polarView = ViewBindings.findChildViewById(rootView, id);
      if (polarView == null) {
        break missingId;
      }

      id = R.id.txtLatitude1;
      TextView txtLatitude1 = ViewBindings.findChildViewById(rootView, id);
      if (txtLatitude1 == null) {
        break missingId;
      }

      id = R.id.txtLatitude2;
      TextView txtLatitude2 = ViewBindings.findChildViewById(rootView, id);
      if (txtLatitude2 == null) {
        break missingId;
      }

      id = R.id.txtLongitude1;
      TextView txtLongitude1 = ViewBindings.findChildViewById(rootView, id);
      if (txtLongitude1 == null) {
        break missingId;
      }

      id = R.id.txtLongitude2;
      TextView txtLongitude2 = ViewBindings.findChildViewById(rootView, id);
      if (txtLongitude2 == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups have succeeded; the root is cast a second time
      // for the private rootView field.
      return new ActivitySatellitesBinding((ConstraintLayout) rootView, BEDNbr, GALNbr, GLONbr,
          GPSName, GPSNbr, SatNbr, coordinatorLayout, imgChina, imgEuropeanUnion, imgRussia,
          imgUnitedStates, infoView, labelLatitude, labelLongitude, layoutInfo, layoutLatitude,
          layoutLongitude, polarView, txtLatitude1, txtLatitude2, txtLongitude1, txtLongitude2);
    }
    // Reached only through a break; getResourceName turns the last id set, the one that failed,
    // into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
