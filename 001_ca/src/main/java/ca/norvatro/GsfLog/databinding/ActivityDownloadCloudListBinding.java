/*
 * Binds the activity_download_cloud_list layout. It has three matching groups of card, ListView
 * and MaterialTextView for operator, worksite and event lists. It also has an error label, a
 * circular progress indicator, two guidelines, back and OK buttons and a toolbar. inflate builds
 * the tree and passes the root to bind. bind finds all sixteen children by id and returns a
 * binding only if every one exists. A missing view ends bind with a NullPointerException naming
 * its resource id. A root that is not a ConstraintLayout ends it with a ClassCastException.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

public final class ActivityDownloadCloudListBinding implements ViewBinding {
  /**
   * Private, and reachable only through getRoot; it is the same view bind was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final MaterialCardView cardEvent;

  @NonNull
  public final MaterialCardView cardOperator;

  @NonNull
  public final MaterialCardView cardWorksite;

  /**
   * Held like any other view, so code can reach the guideline through the binding. bind still
   * fails if either guideline is absent.
   */
  @NonNull
  public final Guideline guide33;

  @NonNull
  public final Guideline guide66;

  @NonNull
  public final MaterialTextView lblCloudError;

  @NonNull
  public final MaterialTextView lblNoEventLists;

  @NonNull
  public final MaterialTextView lblNoOperatorLists;

  @NonNull
  public final MaterialTextView lblNoWorksiteLists;

  @NonNull
  public final ListView lstEvent;

  @NonNull
  public final ListView lstOperator;

  @NonNull
  public final ListView lstWorksite;

  /**
   * bind does not change this indicator, so it starts in whatever state the layout declares.
   */
  @NonNull
  public final CircularProgressIndicator progressCloud;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The constructor is private, so instances come only from bind, which passes each argument only
   * after its null check.
   */
  private ActivityDownloadCloudListBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnOk,
      @NonNull MaterialCardView cardEvent, @NonNull MaterialCardView cardOperator,
      @NonNull MaterialCardView cardWorksite, @NonNull Guideline guide33, @NonNull Guideline guide66,
      @NonNull MaterialTextView lblCloudError, @NonNull MaterialTextView lblNoEventLists,
      @NonNull MaterialTextView lblNoOperatorLists, @NonNull MaterialTextView lblNoWorksiteLists,
      @NonNull ListView lstEvent, @NonNull ListView lstOperator, @NonNull ListView lstWorksite,
      @NonNull CircularProgressIndicator progressCloud, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnOk = btnOk;
    this.cardEvent = cardEvent;
    this.cardOperator = cardOperator;
    this.cardWorksite = cardWorksite;
    this.guide33 = guide33;
    this.guide66 = guide66;
    this.lblCloudError = lblCloudError;
    this.lblNoEventLists = lblNoEventLists;
    this.lblNoOperatorLists = lblNoOperatorLists;
    this.lblNoWorksiteLists = lblNoWorksiteLists;
    this.lstEvent = lstEvent;
    this.lstOperator = lstOperator;
    this.lstWorksite = lstWorksite;
    this.progressCloud = progressCloud;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadCloudListBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent, so the root is detached and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadCloudListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching still lets the parent generate layout params.
    // Attaching is done by the explicit addView below.
    View root = inflater.inflate(R.layout.activity_download_cloud_list, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent here throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadCloudListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so after a break, id holds the view that failed.
      // Checks run in this order, so only the earliest missing view is reported.
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.card_event;
      MaterialCardView cardEvent = ViewBindings.findChildViewById(rootView, id);
      if (cardEvent == null) {
        break missingId;
      }

      id = R.id.card_operator;
      MaterialCardView cardOperator = ViewBindings.findChildViewById(rootView, id);
      if (cardOperator == null) {
        break missingId;
      }

      id = R.id.card_worksite;
      MaterialCardView cardWorksite = ViewBindings.findChildViewById(rootView, id);
      if (cardWorksite == null) {
        break missingId;
      }

      id = R.id.guide33;
      Guideline guide33 = ViewBindings.findChildViewById(rootView, id);
      if (guide33 == null) {
        break missingId;
      }

      id = R.id.guide66;
      Guideline guide66 = ViewBindings.findChildViewById(rootView, id);
      if (guide66 == null) {
        break missingId;
      }

      // If lbl_cloud_error is absent, bind stops here, and lbl_no_event_lists and every later id
      // go unchecked.
      id = R.id.lbl_cloud_error;
      MaterialTextView lblCloudError = ViewBindings.findChildViewById(rootView, id);
      if (lblCloudError == null) {
        break missingId;
      }

      id = R.id.lbl_no_event_lists;
      MaterialTextView lblNoEventLists = ViewBindings.findChildViewById(rootView, id);
      if (lblNoEventLists == null) {
        break missingId;
      }

      id = R.id.lbl_no_operator_lists;
      MaterialTextView lblNoOperatorLists = ViewBindings.findChildViewById(rootView, id);
      if (lblNoOperatorLists == null) {
        break missingId;
      }

      id = R.id.lbl_no_worksite_lists;
      MaterialTextView lblNoWorksiteLists = ViewBindings.findChildViewById(rootView, id);
      if (lblNoWorksiteLists == null) {
        break missingId;
      }

      id = R.id.lst_event;
      ListView lstEvent = ViewBindings.findChildViewById(rootView, id);
      if (lstEvent == null) {
        break missingId;
      }

      id = R.id.lst_operator;
      ListView lstOperator = ViewBindings.findChildViewById(rootView, id);
      if (lstOperator == null) {
        break missingId;
      }

      id = R.id.lst_worksite;
      ListView lstWorksite = ViewBindings.findChildViewById(rootView, id);
      if (lstWorksite == null) {
        break missingId;
      }

      // The progress indicator is required like the rest; a layout without it cannot be bound.
      id = R.id.progress_cloud;
      CircularProgressIndicator progressCloud = ViewBindings.findChildViewById(rootView, id);
      if (progressCloud == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs only after all sixteen lookups succeed. A root of another type fails here
      // with a ClassCastException rather than the missing-view exception.
      return new ActivityDownloadCloudListBinding((ConstraintLayout) rootView, btnBack, btnOk,
          cardEvent, cardOperator, cardWorksite, guide33, guide66, lblCloudError, lblNoEventLists,
          lblNoOperatorLists, lblNoWorksiteLists, lstEvent, lstOperator, lstWorksite, progressCloud,
          toolbar);
    }
    // getResourceName returns package:type/entry, so a missing progress_cloud gives a message
    // ending in id/progress_cloud.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
