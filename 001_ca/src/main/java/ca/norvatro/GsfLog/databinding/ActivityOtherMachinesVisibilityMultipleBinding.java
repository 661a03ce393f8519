/*
 * Binds the activity_other_machines_visibility_multiple layout to typed fields: a back button, a
 * menu button, a toolbar, and two parallel groups (a card, a header button and a list view each),
 * one named Cloud and one named Fm. inflate builds the tree and hands it to bind. bind looks up
 * all nine children by id and creates the instance only when none is missing. Any absent view
 * instead ends in an exception that names its resource id.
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

public final class ActivityOtherMachinesVisibilityMultipleBinding implements ViewBinding {
  /**
   * Top view of the layout, exposed only through getRoot; bind casts it to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnMenu;

  @NonNull
  public final MaterialCardView cardCloud;

  @NonNull
  public final MaterialCardView cardFm;

  @NonNull
  public final MaterialButton headerCloud;

  @NonNull
  public final MaterialButton headerFm;

  @NonNull
  public final ListView lstMachinesCloud;

  @NonNull
  public final ListView lstMachinesFm;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private ActivityOtherMachinesVisibilityMultipleBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnMenu,
      @NonNull MaterialCardView cardCloud, @NonNull MaterialCardView cardFm,
      @NonNull MaterialButton headerCloud, @NonNull MaterialButton headerFm,
      @NonNull ListView lstMachinesCloud, @NonNull ListView lstMachinesFm,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.cardCloud = cardCloud;
    this.cardFm = cardFm;
    this.headerCloud = headerCloud;
    this.headerFm = headerFm;
    this.lstMachinesCloud = lstMachinesCloud;
    this.lstMachinesFm = lstMachinesFm;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOtherMachinesVisibilityMultipleBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the root view stays detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtherMachinesVisibilityMultipleBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to produce layout params; attaching is a separate addView call, so
    // attachToParent true with a null parent is not allowed.
    View root = inflater.inflate(R.layout.activity_other_machines_visibility_multiple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOtherMachinesVisibilityMultipleBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Labeled block used as an early exit: id always holds the id of the lookup in progress, so
    // the code after the block knows exactly which view was missing.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      MaterialButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      // The Cloud and Fm groups are looked up card, then header, then list, Cloud before Fm, and
      // that order decides which id is reported when more than one is absent.
      id = R.id.card_cloud;
      MaterialCardView cardCloud = ViewBindings.findChildViewById(rootView, id);
      if (cardCloud == null) {
        break missingId;
      }

      id = R.id.card_fm;
      MaterialCardView cardFm = ViewBindings.findChildViewById(rootView, id);
      if (cardFm == null) {
        break missingId;
      }

      id = R.id.header_cloud;
      MaterialButton headerCloud = ViewBindings.findChildViewById(rootView, id);
      if (headerCloud == null) {
        break missingId;
      }

      id = R.id.header_fm;
      MaterialButton headerFm = ViewBindings.findChildViewById(rootView, id);
      if (headerFm == null) {
        break missingId;
      }

      id = R.id.lst_machines_cloud;
      ListView lstMachinesCloud = ViewBindings.findChildViewById(rootView, id);
      if (lstMachinesCloud == null) {
        break missingId;
      }

      id = R.id.lst_machines_fm;
      ListView lstMachinesFm = ViewBindings.findChildViewById(rootView, id);
      if (lstMachinesFm == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only after all nine lookups succeed; the cast throws ClassCastException if the root
      // view is not a ConstraintLayout.
      return new ActivityOtherMachinesVisibilityMultipleBinding((ConstraintLayout) rootView, btnBack,
          btnMenu, cardCloud, cardFm, headerCloud, headerFm, lstMachinesCloud, lstMachinesFm,
          toolbar);
    }
    // getResourceName turns the numeric id of the first failed lookup into a readable resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
