/*
 * Gives the license screen typed, non-null handles to its next button, a text input layout, and
 * its license and product number fields. inflate expands R.layout.activity_license and passes the
 * root to bind, which checks the four children in order. At the first one missing, bind throws a
 * NullPointerException carrying that view's resource name. Otherwise it builds the binding through
 * the private constructor, and getRoot exposes the LinearLayout root.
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

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityLicenseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final TextInputLayout textInputLayout;

  /**
   * txtLicenseNumber and txtProductNumber share a type, so only the constructor's argument order
   * keeps them apart.
   */
  @NonNull
  public final TextInputEditText txtLicenseNumber;

  @NonNull
  public final TextInputEditText txtProductNumber;

  private ActivityLicenseBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnNext,
      @NonNull TextInputLayout textInputLayout, @NonNull TextInputEditText txtLicenseNumber,
      @NonNull TextInputEditText txtProductNumber) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.textInputLayout = textInputLayout;
    this.txtLicenseNumber = txtLicenseNumber;
    this.txtProductNumber = txtProductNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout params; attaching happens below and only when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.txt_license_number;
      TextInputEditText txtLicenseNumber = ViewBindings.findChildViewById(rootView, id);
      if (txtLicenseNumber == null) {
        break missingId;
      }

      id = R.id.txt_product_number;
      TextInputEditText txtProductNumber = ViewBindings.findChildViewById(rootView, id);
      if (txtProductNumber == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast requires the layout root to be a
      // LinearLayout rather than any other ViewGroup.
      return new ActivityLicenseBinding((LinearLayout) rootView, btnNext, textInputLayout,
          txtLicenseNumber, txtProductNumber);
    }
    // Resolves the first missing id, such as txt_product_number when only that field is absent, to
    // its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
