/*
 * Maps the activity_delete_map layout to typed fields. These are a toolbar, back and delete
 * buttons, two MaterialCardView cards, two ListViews, two MaterialTextView labels and a guideline.
 * inflate creates the tree, and bind resolves these ten children by id in a fixed order. It aborts
 * with a NullPointerException naming the first missing id. The resulting binding only holds
 * references; it sets no text, listeners or adapters.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityDeleteMapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialCardView cardCloud;

  @NonNull
  public final MaterialCardView cardGsflog;

  /**
   * A Guideline is a ConstraintLayout helper that is not drawn, yet bind still requires it.
   * Removing it from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guide;

  @NonNull
  public final MaterialTextView lblNoMaps;

  @NonNull
  public final MaterialTextView lblNoTiles;

  /**
   * A plain ListView; bind does not set an adapter, so it shows nothing until one is attached.
   */
  @NonNull
  public final ListView lstMaps;

  @NonNull
  public final ListView lstTiles;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityDeleteMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnDelete,
      @NonNull MaterialCardView cardCloud, @NonNull MaterialCardView cardGsflog,
      @NonNull Guideline guide, @NonNull MaterialTextView lblNoMaps,
      @NonNull MaterialTextView lblNoTiles, @NonNull ListView lstMaps, @NonNull ListView lstTiles,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.cardCloud = cardCloud;
    this.cardGsflog = cardGsflog;
    this.guide = guide;
    this.lblNoMaps = lblNoMaps;
    this.lblNoTiles = lblNoTiles;
    this.lstMaps = lstMaps;
    this.lstTiles = lstTiles;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeleteMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeleteMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout params here; attaching is left to the explicit
    // addView. That call requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_delete_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeleteMapBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this order, and only the first failure is reported. For example, if both
      // lst_maps and toolbar are absent, the message names lst_maps.
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.card_cloud;
      MaterialCardView cardCloud = ViewBindings.findChildViewById(rootView, id);
      if (cardCloud == null) {
        break missingId;
      }

      id = R.id.card_gsflog;
      MaterialCardView cardGsflog = ViewBindings.findChildViewById(rootView, id);
      if (cardGsflog == null) {
        break missingId;
      }

      id = R.id.guide;
      Guideline guide = ViewBindings.findChildViewById(rootView, id);
      if (guide == null) {
        break missingId;
      }

      id = R.id.lbl_no_maps;
      MaterialTextView lblNoMaps = ViewBindings.findChildViewById(rootView, id);
      if (lblNoMaps == null) {
        break missingId;
      }

      id = R.id.lbl_no_tiles;
      MaterialTextView lblNoTiles = ViewBindings.findChildViewById(rootView, id);
      if (lblNoTiles == null) {
        break missingId;
      }

      id = R.id.lst_maps;
      ListView lstMaps = ViewBindings.findChildViewById(rootView, id);
      if (lstMaps == null) {
        break missingId;
      }

      id = R.id.lst_tiles;
      ListView lstTiles = ViewBindings.findChildViewById(rootView, id);
      if (lstTiles == null) {
        break missingId;
      }

      // Found last; the root cast below runs only after this succeeds.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the layout's root is not a ConstraintLayout, even
      // when all ten children were found.
      return new ActivityDeleteMapBinding((ConstraintLayout) rootView, btnBack, btnDelete,
          cardCloud, cardGsflog, guide, lblNoMaps, lblNoTiles, lstMaps, lstTiles, toolbar);
    }
    // The message uses the package:type/entry name, for example ending in id/card_cloud when that
    // card is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
