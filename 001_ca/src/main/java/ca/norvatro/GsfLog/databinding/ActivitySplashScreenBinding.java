/*
 * Binds the activity_splash_screen layout, a ConstraintLayout root holding one ImageView,
 * animated_logo. inflate builds the view tree and passes it to bind. bind returns a binding only
 * if the image view exists, and otherwise throws an exception naming the missing id.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

public final class ActivitySplashScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The layout's single child exposed by this binding; it is never null in a returned instance.
   */
  @NonNull
  public final ImageView animatedLogo;

  private ActivitySplashScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView animatedLogo) {
    this.rootView = rootView;
    this.animatedLogo = animatedLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached with no parent layout params; the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; only the addView below attaches, so parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashScreenBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // One lookup only, so when control reaches the code after this block, the missing view is
    // always animated_logo.
    missingId: {
      id = R.id.animated_logo;
      ImageView animatedLogo = ViewBindings.findChildViewById(rootView, id);
      if (animatedLogo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of activity_splash_screen is not a
      // ConstraintLayout.
      return new ActivitySplashScreenBinding((ConstraintLayout) rootView, animatedLogo);
    }
    // getResourceName turns the numeric id into its readable name, ending in id/animated_logo, for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
