/*
 * Gives typed, final references to the views of the fragment_location_dialog layout so callers
 * read them as fields instead of looking each one up. Control runs inflate → bind → private
 * constructor. inflate builds the tree from R.layout.fragment_location_dialog. bind looks up 29
 * required children under the root and stops at the first missing one with a NullPointerException
 * that names its ID. The constructor only stores what bind found, so an instance stays tied to the
 * single tree it was bound to and is never re-pointed.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;
import ca.norvatro.gsflog.gps.PolarView;

import com.google.android.material.button.MaterialButton;

/**
 * Instances exist only through bind, so any field a caller reads is non-null and belongs to the
 * same inflated tree as getRoot().
 */
public final class FragmentLocationDialogBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot(); typed RelativeLayout because bind casts the layout
   * root to that type, so a layout whose root is another type fails at the cast in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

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
  public final MaterialButton btnClose;

  @NonNull
  public final ConstraintLayout coordinatorLayout;

  /**
   * The header ID is looked up in the other dialog bindings too but with different types (a
   * ConstraintLayout or MaterialTextView there), because each binding assigns it to the type this
   * layout declares.
   */
  @NonNull
  public final LinearLayoutCompat header;

  @NonNull
  public final ImageView imgChina;

  @NonNull
  public final ImageView imgEuropeanUnion;

  @NonNull
  public final ImageView imgRussia;

  @NonNull
  public final ImageView imgUnitedStates;

  @NonNull
  public final TextView labelLatitude;

  @NonNull
  public final TextView labelLongitude;

  @NonNull
  public final FrameLayout layoutConstellations;

  @NonNull
  public final ConstraintLayout layoutCoordinate;

  @NonNull
  public final ConstraintLayout layoutInfo;

  @NonNull
  public final ConstraintLayout layoutLatitude;

  @NonNull
  public final ConstraintLayout layoutLongitude;

  @NonNull
  public final ConstraintLayout layoutSatPdop;

  @NonNull
  public final TextView lblPdop;

  @NonNull
  public final TextView lblSat;

  /**
   * PolarView from the gps package, looked up like the rest; a view of another type under
   * R.id.polarView fails with ClassCastException when bind assigns the generic lookup result to
   * this type.
   */
  @NonNull
  public final PolarView polarView;

  @NonNull
  public final TextView txtLatitude1;

  @NonNull
  public final TextView txtLatitude2;

  @NonNull
  public final TextView txtLongitude1;

  @NonNull
  public final TextView txtLongitude2;

  @NonNull
  public final TextView txtPdop;

  @NonNull
  public final TextView txtSat;

  /**
   * Private so it is reached only from bind, which has already rejected every null lookup; it just
   * copies each reference into its final field in declaration order.
   */
  private FragmentLocationDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView BEDNbr, @NonNull TextView GALNbr, @NonNull TextView GLONbr,
      @NonNull TextView GPSName, @NonNull TextView GPSNbr, @NonNull MaterialButton btnClose,
      @NonNull ConstraintLayout coordinatorLayout, @NonNull LinearLayoutCompat header,
      @NonNull ImageView imgChina, @NonNull ImageView imgEuropeanUnion, @NonNull ImageView imgRussia,
      @NonNull ImageView imgUnitedStates, @NonNull TextView labelLatitude,
      @NonNull TextView labelLongitude, @NonNull FrameLayout layoutConstellations,
      @NonNull ConstraintLayout layoutCoordinate, @NonNull ConstraintLayout layoutInfo,
      @NonNull ConstraintLayout layoutLatitude, @NonNull ConstraintLayout layoutLongitude,
      @NonNull ConstraintLayout layoutSatPdop, @NonNull TextView lblPdop, @NonNull TextView lblSat,
      @NonNull PolarView polarView, @NonNull TextView txtLatitude1,
      @NonNull TextView txtLatitude2, @NonNull TextView txtLongitude1,
      @NonNull TextView txtLongitude2, @NonNull TextView txtPdop, @NonNull TextView txtSat) {
    this.rootView = rootView;
    this.BEDNbr = BEDNbr;
    this.GALNbr = GALNbr;
    this.GLONbr = GLONbr;
    this.GPSName = GPSName;
    this.GPSNbr = GPSNbr;
    this.btnClose = btnClose;
    this.coordinatorLayout = coordinatorLayout;
    this.header = header;
    this.imgChina = imgChina;
    this.imgEuropeanUnion = imgEuropeanUnion;
    this.imgRussia = imgRussia;
    this.imgUnitedStates = imgUnitedStates;
    this.labelLatitude = labelLatitude;
    this.labelLongitude = labelLongitude;
    this.layoutConstellations = layoutConstellations;
    this.layoutCoordinate = layoutCoordinate;
    this.layoutInfo = layoutInfo;
    this.layoutLatitude = layoutLatitude;
    this.layoutLongitude = layoutLongitude;
    this.layoutSatPdop = layoutSatPdop;
    this.lblPdop = lblPdop;
    this.lblSat = lblSat;
    this.polarView = polarView;
    this.txtLatitude1 = txtLatitude1;
    this.txtLatitude2 = txtLatitude2;
    this.txtLongitude1 = txtLongitude1;
    this.txtLongitude2 = txtLongitude2;
    this.txtPdop = txtPdop;
    this.txtSat = txtSat;
  }

  /**
   * Returns the same RelativeLayout that bind received, which a fragment or dialog can use as its
   * content view.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add getRoot() to a container
   * itself.
   */
  @NonNull
  public static FragmentLocationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLocationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes attachToRoot false even when attaching, so the inflater returns the layout
    // root rather than the parent, and bind gets the right view. The parent is still passed so the
    // inflater can build LayoutParams for the root from it.
    View root = inflater.inflate(R.layout.fragment_location_dialog, parent, false);
    // Attaching is done by hand after inflation; attachToParent true with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLocationDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: any failed lookup breaks straight to the throw below, skipping the return,
    // and id then still holds the ID that could not be found.
    missingId: {
      // Lookups run in a fixed order and stop at the first missing view, so when several IDs are
      // absent only the earliest, for example BEDNbr before txtSat, is reported.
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

      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      ConstraintLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayoutCompat header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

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

      id = R.id.layout_constellations;
      FrameLayout layoutConstellations = ViewBindings.findChildViewById(rootView, id);
      if (layoutConstellations == null) {
        break missingId;
      }

      id = R.id.layoutCoordinate;
      ConstraintLayout layoutCoordinate = ViewBindings.findChildViewById(rootView, id);
      if (layoutCoordinate == null) {
        break missingId;
      }

      id = R.id.layout_info;
      ConstraintLayout layoutInfo = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.layout_sat_pdop;
      ConstraintLayout layoutSatPdop = ViewBindings.findChildViewById(rootView, id);
      if (layoutSatPdop == null) {
        break missingId;
      }

      id = R.id.lblPdop;
      TextView lblPdop = ViewBindings.findChildViewById(rootView, id);
      if (lblPdop == null) {
        break missingId;
      }

      id = R.id.lblSat;
      TextView lblSat = ViewBindings.findChildViewById(rootView, id);
      if (lblSat == null) {
        break missingId;
      }

      id = R.id.polarView;
      // The generic lookup is cast to PolarView at this assignment, so a different view class with
      // this ID throws here instead of returning null.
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

      id = R.id.txtPdop;
      TextView txtPdop = ViewBindings.findChildViewById(rootView, id);
      if (txtPdop == null) {
        break missingId;
      }

      id = R.id.txtSat;
      TextView txtSat = ViewBindings.findChildViewById(rootView, id);
      if (txtSat == null) {
        break missingId;
      }

      // Reached only when all 29 lookups returned views; the cast throws ClassCastException if the
      // inflated root is not a RelativeLayout.
      return new FragmentLocationDialogBinding((RelativeLayout) rootView, BEDNbr, GALNbr, GLONbr,
          GPSName, GPSNbr, btnClose, coordinatorLayout, header, imgChina, imgEuropeanUnion,
          imgRussia, imgUnitedStates, labelLatitude, labelLongitude, layoutConstellations,
          layoutCoordinate, layoutInfo, layoutLatitude, layoutLongitude, layoutSatPdop, lblPdop,
          lblSat, polarView, txtLatitude1, txtLatitude2, txtLongitude1, txtLongitude2, txtPdop,
          txtSat);
    }
    // Turns the integer ID into its resource name, so a layout without txtSat yields a message
    // ending in the package:id/txtSat name instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
