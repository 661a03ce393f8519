/*
 * Gives the map management screen typed, non-null handles to its toolbar, OK button and two
 * parallel panels, one for cloud and one for gsflog. Each panel has a card, a header button, a
 * ListView and a lbl_no_maps text view, and the cloud panel adds an error label and a progress
 * indicator. inflate expands R.layout.activity_manage_map, and bind looks up the twelve ids in
 * alphabetical field order, throwing a NullPointerException that names the first missing one. Only
 * a full set reaches the private constructor, and getRoot returns the ConstraintLayout root.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityManageMapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * btn_ok is also an id in the first-time setup layout; since bind searches only below this root,
   * the two layouts' buttons never mix.
   */
  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final MaterialCardView cardCloud;

  @NonNull
  public final MaterialCardView cardGsflog;

  /**
   * headerCloud and headerGsflog are MaterialButtons like btnOk, so these three constructor
   * arguments can be swapped without a compile error.
   */
  @NonNull
  public final MaterialButton headerCloud;

  @NonNull
  public final MaterialButton headerGsflog;

  /**
   * lblMapsCloudError, lblNoMapsCloud and lblNoMapsGsflog are all MaterialTextView; only their
   * position in the constructor call separates them.
   */
  @NonNull
  public final MaterialTextView lblMapsCloudError;

  @NonNull
  public final MaterialTextView lblNoMapsCloud;

  @NonNull
  public final MaterialTextView lblNoMapsGsflog;

  /**
   * lstCloud and lstGsflog are both ListView, so each panel's list must be passed in its own slot.
   */
  @NonNull
  public final ListView lstCloud;

  @NonNull
  public final ListView lstGsflog;

  /**
   * Only the cloud panel has a progress indicator and an error label; the gsflog panel has no
   * counterpart fields.
   */
  @NonNull
  public final CircularProgressIndicator progressMapsCloud;

  /**
   * The MaterialToolbar is bound by id like every other view, and nothing here installs it as an
   * action bar.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityManageMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnOk, @NonNull MaterialCardView cardCloud,
      @NonNull MaterialCardView cardGsflog, @NonNull MaterialButton headerCloud,
      @NonNull MaterialButton headerGsflog, @NonNull MaterialTextView lblMapsCloudError,
      @NonNull MaterialTextView lblNoMapsCloud, @NonNull MaterialTextView lblNoMapsGsflog,
      @NonNull ListView lstCloud, @NonNull ListView lstGsflog,
      @NonNull CircularProgressIndicator progressMapsCloud,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.cardCloud = cardCloud;
    this.cardGsflog = cardGsflog;
    this.headerCloud = headerCloud;
    this.headerGsflog = headerGsflog;
    this.lblMapsCloudError = lblMapsCloudError;
    this.lblNoMapsCloud = lblNoMapsCloud;
    this.lblNoMapsGsflog = lblNoMapsGsflog;
    this.lstCloud = lstCloud;
    this.lstGsflog = lstGsflog;
    this.progressMapsCloud = progressMapsCloud;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the flag below, which needs a non-null parent when true.
    View root = inflater.inflate(R.layout.activity_manage_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws with the root already attached to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityManageMapBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in alphabetical field order, so with card_cloud and toolbar both absent the
      // exception reports card_cloud.
      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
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

      id = R.id.header_cloud;
      MaterialButton headerCloud = ViewBindings.findChildViewById(rootView, id);
      if (headerCloud == null) {
        break missingId;
      }

      id = R.id.header_gsflog;
      MaterialButton headerGsflog = ViewBindings.findChildViewById(rootView, id);
      if (headerGsflog == null) {
        break missingId;
      }

      id = R.id.lbl_maps_cloud_error;
      MaterialTextView lblMapsCloudError = ViewBindings.findChildViewById(rootView, id);
      if (lblMapsCloudError == null) {
        break missingId;
      }

      id = R.id.lbl_no_maps_cloud;
      MaterialTextView lblNoMapsCloud = ViewBindings.findChildViewById(rootView, id);
      if (lblNoMapsCloud == null) {
        break missingId;
      }

      id = R.id.lbl_no_maps_gsflog;
      MaterialTextView lblNoMapsGsflog = ViewBindings.findChildViewById(rootView, id);
      if (lblNoMapsGsflog == null) {
        break missingId;
      }

      id = R.id.lst_cloud;
      ListView lstCloud = ViewBindings.findChildViewById(rootView, id);
      if (lstCloud == null) {
        break missingId;
      }

      id = R.id.lst_gsflog;
      ListView lstGsflog = ViewBindings.findChildViewById(rootView, id);
      if (lstGsflog == null) {
        break missingId;
      }

      id = R.id.progress_maps_cloud;
      CircularProgressIndicator progressMapsCloud = ViewBindings.findChildViewById(rootView, id);
      if (progressMapsCloud == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only with all twelve views found; the cast requires a ConstraintLayout root, and
      // the argument order must match the constructor exactly.
      return new ActivityManageMapBinding((ConstraintLayout) rootView, btnOk, cardCloud, cardGsflog,
          headerCloud, headerGsflog, lblMapsCloudError, lblNoMapsCloud, lblNoMapsGsflog, lstCloud,
          lstGsflog, progressMapsCloud, toolbar);
    }
    // Converts the id left by the failing lookup into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
