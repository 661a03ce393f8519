/*
 * Binds the views of the propose-shutdown dialog layout to typed final fields. Both inflate
 * overloads end in bind, and a root inflated elsewhere can go straight to bind. bind looks up the
 * four child views by id in a fixed order and builds the instance only once all of them are found.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.MaterialCardViewClickThrough;
import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;

/**
 * The {@link ViewBinding} for the {@code layout_propose_shutdown_dialog.xml} layout file.
 */
public final class LayoutProposeShutdownDialogBinding implements ViewBinding {
    /**
     * The root of the inflated layout; getRoot returns it already typed as ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The cancel button.
     */
    @NonNull
    public final MaterialButton btnCancel;

    /**
     * The dialog header button.
     */
    @NonNull
    public final MaterialButton btnHeader;

    /**
     * The shutdown button.
     */
    @NonNull
    public final MaterialButton btnShutdown;

    /**
     * The work card.
     */
    @NonNull
    public final MaterialCardViewClickThrough btnWork;

    private LayoutProposeShutdownDialogBinding(@NonNull ConstraintLayout rootView,
        @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnHeader,
        @NonNull MaterialButton btnShutdown, @NonNull MaterialCardViewClickThrough btnWork) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnHeader = btnHeader;
        this.btnShutdown = btnShutdown;
        this.btnWork = btnWork;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutProposeShutdownDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and attachToParent false, so the root is returned unattached and
        // without layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutProposeShutdownDialogBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets false even when attaching. With false it returns the layout's own
        // root; with true it would return parent, and bind would then search the wrong view. The
        // root is added to parent by hand below.
        View root = inflater.inflate(R.layout.layout_propose_shutdown_dialog, parent, false);
        // attachToParent true requires a non-null parent; a null parent throws
        // NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutProposeShutdownDialogBinding bind(@NonNull View rootView) {
        // Each lookup stores its id first so a missing view can be named in the exception.
        int id;
        missingId: {
            id = R.id.btn_cancel;
            MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            // The first id not found ends the search. For example, with btn_header missing,
            // btn_shutdown and btn_work are never looked up and only btn_header is reported.
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_header;
            MaterialButton btnHeader = ViewBindings.findChildViewById(rootView, id);
            if (btnHeader == null) {
                break missingId;
            }

            id = R.id.btn_shutdown;
            MaterialButton btnShutdown = ViewBindings.findChildViewById(rootView, id);
            if (btnShutdown == null) {
                break missingId;
            }

            id = R.id.btn_work;
            MaterialCardViewClickThrough btnWork = ViewBindings.findChildViewById(rootView, id);
            if (btnWork == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed; the root cast throws ClassCastException
            // if the layout's root is not a ConstraintLayout.
            return new LayoutProposeShutdownDialogBinding((ConstraintLayout) rootView, btnCancel,
                btnHeader, btnShutdown, btnWork);
        }
        // This name has the package:type/entry form, for example "ca.norvatro.gsflog:id/btn_work", so
        // the message tells exactly which id the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
