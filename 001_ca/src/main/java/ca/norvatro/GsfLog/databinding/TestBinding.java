/*
 * Holds typed references to every view with an id in the test layout, whose views are attached
 * straight into a parent the caller supplies. inflate adds the layout's views to that parent and
 * then hands the parent to bind. bind looks each id up under the parent in a fixed order and
 * either builds the holder or throws, naming the first id it could not find. The parent therefore
 * becomes the root returned by getRoot. All fields are final and set once in the private
 * constructor, so a caller gets an instance only through inflate or bind.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * Keeps no state beyond the view references captured when bind succeeded; the private constructor
 * forces every instance through the lookup checks in bind.
 */
public final class TestBinding implements ViewBinding {
  /**
   * The view passed to bind; after inflate this is the caller's parent container, not a view
   * created from the layout itself.
   */
  @NonNull 
  private final View rootView;

  @NonNull 
  public final BottomAppBar appBarDraw;

  @NonNull 
  public final BottomAppBar appBarMeasure;

  @NonNull 
  public final MaterialButton btnCancelDraw;

  @NonNull 
  public final FloatingActionButton btnDrawAddPoint;

  @NonNull 
  public final FloatingActionButton btnMeasureAddPoint;

  @NonNull 
  public final MaterialButton btnStopMeasure;

  @NonNull 
  public final LinearLayout containerBottomLeft;

  @NonNull 
  public final LinearLayout containerBottomRightHorizontal;

  @NonNull 
  public final LinearLayout containerBottomRightVertical;

  @NonNull 
  public final LinearLayout containerTopLeft;

  @NonNull 
  public final LinearLayout containerTopRight;

  @NonNull 
  public final Guideline guideline;

  @NonNull 
  public final ImageView imageviewCompassBackground;

  @NonNull 
  public final ImageView imageviewCompassBorder;

  @NonNull 
  public final ImageView imageviewCompassNeedle;

  @NonNull 
  public final ImageView imageviewTarget;

  @NonNull 
  public final MaterialTextView lblArea;

  @NonNull 
  public final MaterialTextView lblAreaHeader;

  @NonNull 
  public final MaterialTextView lblLength;

  @NonNull 
  public final MaterialTextView lblLengthHeader;

  /**
   * Found as a child under the root rather than being the root, so this reference is distinct from
   * what getRoot returns.
   */
  @NonNull 
  public final CoordinatorLayout mainLayout;

  @NonNull 
  public final MaterialCardView viewGpsError;

  private TestBinding(@NonNull View rootView, @NonNull BottomAppBar appBarDraw,
      @NonNull BottomAppBar appBarMeasure, @NonNull MaterialButton btnCancelDraw,
      @NonNull FloatingActionButton btnDrawAddPoint,
      @NonNull FloatingActionButton btnMeasureAddPoint, @NonNull MaterialButton btnStopMeasure,
      @NonNull LinearLayout containerBottomLeft,
      @NonNull LinearLayout containerBottomRightHorizontal,
      @NonNull LinearLayout containerBottomRightVertical, @NonNull LinearLayout containerTopLeft,
      @NonNull LinearLayout containerTopRight, @NonNull Guideline guideline,
      @NonNull ImageView imageviewCompassBackground, @NonNull ImageView imageviewCompassBorder,
      @NonNull ImageView imageviewCompassNeedle, @NonNull ImageView imageviewTarget,
      @NonNull MaterialTextView lblArea, @NonNull MaterialTextView lblAreaHeader,
      @NonNull MaterialTextView lblLength, @NonNull MaterialTextView lblLengthHeader,
      @NonNull CoordinatorLayout mainLayout, @NonNull MaterialCardView viewGpsError) {
    this.rootView = rootView;
    this.appBarDraw = appBarDraw;
    this.appBarMeasure = appBarMeasure;
    this.btnCancelDraw = btnCancelDraw;
    this.btnDrawAddPoint = btnDrawAddPoint;
    this.btnMeasureAddPoint = btnMeasureAddPoint;
    this.btnStopMeasure = btnStopMeasure;
    this.containerBottomLeft = containerBottomLeft;
    this.containerBottomRightHorizontal = containerBottomRightHorizontal;
    this.containerBottomRightVertical = containerBottomRightVertical;
    this.containerTopLeft = containerTopLeft;
    this.containerTopRight = containerTopRight;
    this.guideline = guideline;
    this.imageviewCompassBackground = imageviewCompassBackground;
    this.imageviewCompassBorder = imageviewCompassBorder;
    this.imageviewCompassNeedle = imageviewCompassNeedle;
    this.imageviewTarget = imageviewTarget;
    this.lblArea = lblArea;
    this.lblAreaHeader = lblAreaHeader;
    this.lblLength = lblLength;
    this.lblLengthHeader = lblLengthHeader;
    this.mainLayout = mainLayout;
    this.viewGpsError = viewGpsError;
  }

  /**
   * Returns the parent given to inflate or the view given to bind, i.e. the container that the
   * layout's views were added to.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
    // Although parent is declared @Nullable, this layout needs a container to attach into, so a
    // null parent is rejected up front with an exception naming the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent right away; its return value is
    // not needed because the lookups below run against parent itself.
    inflater.inflate(R.layout.test, parent);
    // Binding the parent rather than a view from the layout is what makes parent the binding's
    // root.
    return bind(parent);
  }

  /**
   * Checks all twenty-two ids in the order they appear below and stops at the first one that
   * returns null, so a layout missing several views reports only the earliest. For example, if
   * both btn_cancel_draw and lbl_area were absent, the exception would name btn_cancel_draw.
   */
  @NonNull
  public static TestBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Breaking out of this labelled block skips the constructor call and falls through to the
    // error path, with id still holding the id of the failed lookup.
    missingId: {
      id = R.id.app_bar_draw;
      // findChildViewById searches under rootView and yields null instead of throwing when nothing
      // matches; that null is what triggers each break below.
      BottomAppBar appBarDraw = ViewBindings.findChildViewById(rootView, id);
      if (appBarDraw == null) {
        break missingId;
      }

      id = R.id.app_bar_measure;
      BottomAppBar appBarMeasure = ViewBindings.findChildViewById(rootView, id);
      if (appBarMeasure == null) {
        break missingId;
      }

      id = R.id.btn_cancel_draw;
      MaterialButton btnCancelDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelDraw == null) {
        break missingId;
      }

      id = R.id.btn_draw_add_point;
      FloatingActionButton btnDrawAddPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnDrawAddPoint == null) {
        break missingId;
      }

      id = R.id.btn_measure_add_point;
      FloatingActionButton btnMeasureAddPoint = ViewBindings.findChildViewById(rootView, id);
      if (btnMeasureAddPoint == null) {
        break missingId;
      }

      id = R.id.btn_stop_measure;
      MaterialButton btnStopMeasure = ViewBindings.findChildViewById(rootView, id);
      if (btnStopMeasure == null) {
        break missingId;
      }

      id = R.id.container_bottom_left;
      LinearLayout containerBottomLeft = ViewBindings.findChildViewById(rootView, id);
      if (containerBottomLeft == null) {
        break missingId;
      }

      id = R.id.container_bottom_right_horizontal;
      LinearLayout containerBottomRightHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (containerBottomRightHorizontal == null) {
        break missingId;
      }

      id = R.id.container_bottom_right_vertical;
      LinearLayout containerBottomRightVertical = ViewBindings.findChildViewById(rootView, id);
      if (containerBottomRightVertical == null) {
        break missingId;
      }

      id = R.id.container_top_left;
      LinearLayout containerTopLeft = ViewBindings.findChildViewById(rootView, id);
      if (containerTopLeft == null) {
        break missingId;
      }

      id = R.id.container_top_right;
      LinearLayout containerTopRight = ViewBindings.findChildViewById(rootView, id);
      if (containerTopRight == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.imageview_compass_background;
      ImageView imageviewCompassBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageviewCompassBackground == null) {
        break missingId;
      }

      id = R.id.imageview_compass_border;
      ImageView imageviewCompassBorder = ViewBindings.findChildViewById(rootView, id);
      if (imageviewCompassBorder == null) {
        break missingId;
      }

      id = R.id.imageview_compass_needle;
      ImageView imageviewCompassNeedle = ViewBindings.findChildViewById(rootView, id);
      if (imageviewCompassNeedle == null) {
        break missingId;
      }

      id = R.id.imageview_target;
      ImageView imageviewTarget = ViewBindings.findChildViewById(rootView, id);
      if (imageviewTarget == null) {
        break missingId;
      }

      id = R.id.lbl_area;
      MaterialTextView lblArea = ViewBindings.findChildViewById(rootView, id);
      if (lblArea == null) {
        break missingId;
      }

      id = R.id.lbl_area_header;
      MaterialTextView lblAreaHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblAreaHeader == null) {
        break missingId;
      }

      id = R.id.lbl_length;
      MaterialTextView lblLength = ViewBindings.findChildViewById(rootView, id);
      if (lblLength == null) {
        break missingId;
      }

      id = R.id.lbl_length_header;
      MaterialTextView lblLengthHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblLengthHeader == null) {
        break missingId;
      }

      id = R.id.main_layout;
      CoordinatorLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.view_gps_error;
      MaterialCardView viewGpsError = ViewBindings.findChildViewById(rootView, id);
      if (viewGpsError == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded, so no argument passed here is null.
      return new TestBinding(rootView, appBarDraw, appBarMeasure, btnCancelDraw, btnDrawAddPoint,
          btnMeasureAddPoint, btnStopMeasure, containerBottomLeft, containerBottomRightHorizontal,
          containerBottomRightVertical, containerTopLeft, containerTopRight, guideline,
          imageviewCompassBackground, imageviewCompassBorder, imageviewCompassNeedle,
          imageviewTarget, lblArea, lblAreaHeader, lblLength, lblLengthHeader, mainLayout,
          viewGpsError);
    }
    // Converts the numeric id of the failed lookup into its package-qualified resource name, so
    // the message identifies which view in the layout is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; a mismatch between the layout and this holder surfaces
    // as this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
