/*
 * Binds the feature_attribute_domain_list_item layout, whose whole tree is one MaterialButton with
 * no children to look up. bind therefore only null-checks and casts the root, and getRoot returns
 * that button.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

public final class FeatureAttributeDomainListItemBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private FeatureAttributeDomainListItemBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static FeatureAttributeDomainListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeatureAttributeDomainListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feature_attribute_domain_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeatureAttributeDomainListItemBinding bind(@NonNull View rootView) {
    // The check is explicit because no lookup would otherwise fail on a null root; the exception
    // message is just the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than MaterialButton throws ClassCastException here.
    return new FeatureAttributeDomainListItemBinding((MaterialButton) rootView);
  }
}
