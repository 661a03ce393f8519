/*
 * Binds the choose_list_dialog layout: a header TextView, a divider, a ListView and an add-item
 * button on a ConstraintLayout root. The inflate methods build the tree and pass its root to bind.
 * bind resolves the children in the order btn_add_item, dialog_list_view, divider, list_header and
 * throws a NullPointerException naming the first one not found. The resulting object only holds
 * these references.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;

public final class ChooseListDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAddItem;

  @NonNull
  public final ListView dialogListView;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final TextView listHeader;

  /**
   * Private; bind is the only path to it, and it passes only non-null views.
   */
  private ChooseListDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddItem, @NonNull ListView dialogListView,
      @NonNull MaterialDivider divider, @NonNull TextView listHeader) {
    this.rootView = rootView;
    this.btnAddItem = btnAddItem;
    this.dialogListView = dialogListView;
    this.divider = divider;
    this.listHeader = listHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent and no attachment.
   */
  @NonNull
  public static ChooseListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; addView below attaches the root, and it needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.choose_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseListDialogBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error can name the missing one.
    int id;
    // If dialog_list_view and list_header are both absent, the checks stop at dialog_list_view and
    // that name goes into the message.
    missingId: {
      id = R.id.btn_add_item;
      MaterialButton btnAddItem = ViewBindings.findChildViewById(rootView, id);
      if (btnAddItem == null) {
        break missingId;
      }

      id = R.id.dialog_list_view;
      ListView dialogListView = ViewBindings.findChildViewById(rootView, id);
      if (dialogListView == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.list_header;
      TextView listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; a different root type throws
      // ClassCastException here rather than the missing-view error.
      return new ChooseListDialogBinding((ConstraintLayout) rootView, btnAddItem, dialogListView,
          divider, listHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
