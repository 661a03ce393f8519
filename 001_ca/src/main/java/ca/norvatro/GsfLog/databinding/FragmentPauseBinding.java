/*
 * Binds the pause layout, a LinearLayout holding a MaterialTextView header and an
 * EditableListInput reason field. inflate builds R.layout.fragment_pause and hands its root to
 * bind, which looks up both views and returns them through the private constructor. If either is
 * missing, bind throws a NullPointerException naming that ID.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.EditableListInput;
import ca.norvatro.gsflog.R;

import com.google.android.material.textview.MaterialTextView;

public final class FragmentPauseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Shares the R.id.header constant with other layouts but is typed MaterialTextView here, so this
   * layout must declare that view class under it.
   */
  @NonNull
  public final MaterialTextView header;

  @NonNull
  public final EditableListInput inputReason;

  private FragmentPauseBinding(@NonNull LinearLayout rootView, @NonNull MaterialTextView header,
      @NonNull EditableListInput inputReason) {
    this.rootView = rootView;
    this.header = header;
    this.inputReason = inputReason;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPauseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPauseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so bind receives the LinearLayout root; passing attachToParent
    // true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_pause, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPauseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Header is checked before input_reason, so if both are absent the message names header.
    missingId: {
      id = R.id.header;
      MaterialTextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.input_reason;
      EditableListInput inputReason = ViewBindings.findChildViewById(rootView, id);
      if (inputReason == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the layout root is a LinearLayout.
      return new FragmentPauseBinding((LinearLayout) rootView, header, inputReason);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
