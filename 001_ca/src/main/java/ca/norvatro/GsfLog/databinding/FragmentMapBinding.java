/*
 * Gives typed, final references to the map screen's views: nine MaterialButton controls, a
 * MaterialCardView with its TextView, and the GsfMapView from the gsfmap package. inflate builds
 * the tree from R.layout.fragment_map and hands the root to bind. bind looks up each of the 12
 * required children in order and throws a NullPointerException naming the first missing ID. Only
 * bind calls the private constructor, so every instance holds a complete set of views from one
 * tree.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;
import ca.norvatro.gsfmap.GsfMapView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentMapBinding implements ViewBinding {
  /**
   * Exposed through getRoot(); bind casts the layout root to ConstraintLayout, so the layout's
   * top-level element must be that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAutoPan;

  @NonNull
  public final MaterialButton btnBuffer;

  @NonNull
  public final MaterialButton btnCoordinate;

  @NonNull
  public final MaterialButton btnDocuments;

  @NonNull
  public final MaterialButton btnDraw;

  @NonNull
  public final MaterialButton btnMeasure;

  @NonNull
  public final MaterialButton btnTiles;

  @NonNull
  public final MaterialButton btnZoomIn;

  @NonNull
  public final MaterialButton btnZoomOut;

  @NonNull
  public final MaterialCardView cardviewWorkevent;

  /**
   * Map view from the separate gsfmap package; bind assigns the lookup to GsfMapView, so another
   * view class under R.id.map_view throws ClassCastException at that assignment.
   */
  @NonNull
  public final GsfMapView mapView;

  @NonNull
  public final TextView txtWorkEvent;

  /**
   * Private and reached only from bind after all lookups succeed; it stores the references without
   * checking them again.
   */
  private FragmentMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAutoPan, @NonNull MaterialButton btnBuffer,
      @NonNull MaterialButton btnCoordinate, @NonNull MaterialButton btnDocuments,
      @NonNull MaterialButton btnDraw, @NonNull MaterialButton btnMeasure,
      @NonNull MaterialButton btnTiles, @NonNull MaterialButton btnZoomIn,
      @NonNull MaterialButton btnZoomOut, @NonNull MaterialCardView cardviewWorkevent,
      @NonNull GsfMapView mapView, @NonNull TextView txtWorkEvent) {
    this.rootView = rootView;
    this.btnAutoPan = btnAutoPan;
    this.btnBuffer = btnBuffer;
    this.btnCoordinate = btnCoordinate;
    this.btnDocuments = btnDocuments;
    this.btnDraw = btnDraw;
    this.btnMeasure = btnMeasure;
    this.btnTiles = btnTiles;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.cardviewWorkevent = cardviewWorkevent;
    this.mapView = mapView;
    this.txtWorkEvent = txtWorkEvent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller places getRoot() into its own
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned View is the layout root that bind needs; a true
    // attachToParent then needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block to the throw, skipping the constructor call; id
    // keeps the ID tried last, which is the missing one.
    missingId: {
      // Order matters only for error reporting: the first absent ID in this sequence is the one
      // named, even if later ones are absent too.
      id = R.id.btn_auto_pan;
      MaterialButton btnAutoPan = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoPan == null) {
        break missingId;
      }

      id = R.id.btn_buffer;
      MaterialButton btnBuffer = ViewBindings.findChildViewById(rootView, id);
      if (btnBuffer == null) {
        break missingId;
      }

      id = R.id.btn_coordinate;
      MaterialButton btnCoordinate = ViewBindings.findChildViewById(rootView, id);
      if (btnCoordinate == null) {
        break missingId;
      }

      id = R.id.btn_documents;
      MaterialButton btnDocuments = ViewBindings.findChildViewById(rootView, id);
      if (btnDocuments == null) {
        break missingId;
      }

      id = R.id.btn_draw;
      MaterialButton btnDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnDraw == null) {
        break missingId;
      }

      id = R.id.btn_measure;
      MaterialButton btnMeasure = ViewBindings.findChildViewById(rootView, id);
      if (btnMeasure == null) {
        break missingId;
      }

      id = R.id.btn_tiles;
      MaterialButton btnTiles = ViewBindings.findChildViewById(rootView, id);
      if (btnTiles == null) {
        break missingId;
      }

      id = R.id.btn_zoom_in;
      MaterialButton btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btn_zoom_out;
      MaterialButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.cardview_workevent;
      MaterialCardView cardviewWorkevent = ViewBindings.findChildViewById(rootView, id);
      if (cardviewWorkevent == null) {
        break missingId;
      }

      id = R.id.map_view;
      GsfMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.txt_work_event;
      TextView txtWorkEvent = ViewBindings.findChildViewById(rootView, id);
      if (txtWorkEvent == null) {
        break missingId;
      }

      // Reached only after all 12 views were found; the cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new FragmentMapBinding((ConstraintLayout) rootView, btnAutoPan, btnBuffer,
          btnCoordinate, btnDocuments, btnDraw, btnMeasure, btnTiles, btnZoomIn, btnZoomOut,
          cardviewWorkevent, mapView, txtWorkEvent);
    }
    // Resolves the numeric ID to its resource name so the message names the view, for example one
    // ending in id/map_view when the map view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
