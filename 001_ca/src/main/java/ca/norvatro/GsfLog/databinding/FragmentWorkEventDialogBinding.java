/*
 * Provides typed access to the fragment_work_event_dialog layout, which has a RelativeLayout root,
 * two buttons and a WorkEventGridView. inflate builds the tree and passes its root to bind. bind
 * checks each child in a fixed order and throws, naming the id, at the first one that is absent.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;
import ca.norvatro.gsflog.WorkEvent.WorkEventGridView;

import com.google.android.material.button.MaterialButton;

/**
 * Every field is set by bind only after its lookup returns a non-null view, and none of them can
 * change afterwards.
 */
public final class FragmentWorkEventDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnHeader;

  @NonNull
  public final WorkEventGridView gridView;

  private FragmentWorkEventDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnHeader,
      @NonNull WorkEventGridView gridView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnHeader = btnHeader;
    this.gridView = gridView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkEventDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the caller must attach getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkEventDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the new root itself, which bind requires.
    View root = inflater.inflate(R.layout.fragment_work_event_dialog, parent, false);
    // addView throws NullPointerException if parent is null while attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkEventDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups stop at the first missing view. For example, without btn_header the loop ends
    // with id equal to R.id.btn_header, and gridView is not checked.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_header;
      MaterialButton btnHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnHeader == null) {
        break missingId;
      }

      id = R.id.gridView;
      WorkEventGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException.
      return new FragmentWorkEventDialogBinding((RelativeLayout) rootView, btnBack, btnHeader,
          gridView);
    }
    // The id is converted to its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
