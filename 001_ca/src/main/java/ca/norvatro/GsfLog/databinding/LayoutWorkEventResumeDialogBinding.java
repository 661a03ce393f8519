/*
 * Binds the work-event resume dialog layout: header and footer containers, a footer label and two
 * work-event type labels, none of them buttons. Both inflate overloads pass the root to bind. bind
 * resolves the five ids in order and builds the binding when all are present; otherwise it throws
 * for the first absent one.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.textview.MaterialTextView;

/**
 * The {@link ViewBinding} for the {@code layout_work_event_resume_dialog.xml} layout file.
 */
public final class LayoutWorkEventResumeDialogBinding implements ViewBinding {
    /**
     * Dialog root, handed back by getRoot typed as ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The dialogue header layout.
     */
    @NonNull
    public final LinearLayoutCompat header;

    /**
     * The dialogue footer layout.
     */
    @NonNull
    public final LinearLayoutCompat layoutFooter;

    /**
     * The dialogue footer text label.
     */
    @NonNull
    public final MaterialTextView lblFooter;

    /**
     * The new work event type label.
     */
    @NonNull
    public final TextView lblNewWorkEventType;

    /**
     * The work event type label.
     */
    @NonNull
    public final TextView lblWorkEventType;

    private LayoutWorkEventResumeDialogBinding(@NonNull ConstraintLayout rootView,
        @NonNull LinearLayoutCompat header, @NonNull LinearLayoutCompat layoutFooter,
        @NonNull MaterialTextView lblFooter, @NonNull TextView lblNewWorkEventType,
        @NonNull TextView lblWorkEventType) {
        this.rootView = rootView;
        this.header = header;
        this.layoutFooter = layoutFooter;
        this.lblFooter = lblFooter;
        this.lblNewWorkEventType = lblNewWorkEventType;
        this.lblWorkEventType = lblWorkEventType;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutWorkEventResumeDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with a null parent and attachToParent false; the root carries no container
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWorkEventResumeDialogBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the inflater's return value as this layout's root; with true it would return
        // parent, which bind would then search.
        View root = inflater.inflate(R.layout.layout_work_event_resume_dialog, parent, false);
        // A null parent with attachToParent true throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutWorkEventResumeDialogBinding bind(@NonNull View rootView) {
        // Each lookup stores its id first so a missing view can be named in the exception.
        int id;
        missingId: {
            // header and layout_footer are both LinearLayoutCompat. The generic lookup takes its
            // type from the variable, so a wrong view type throws ClassCastException here, not a
            // missing-view error.
            id = R.id.header;
            LinearLayoutCompat header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.layout_footer;
            LinearLayoutCompat layoutFooter = ViewBindings.findChildViewById(rootView, id);
            if (layoutFooter == null) {
                break missingId;
            }

            // lblFooter is found separately from layoutFooter, and the code does not check that it
            // sits inside the footer.
            id = R.id.lbl_footer;
            MaterialTextView lblFooter = ViewBindings.findChildViewById(rootView, id);
            if (lblFooter == null) {
                break missingId;
            }

            id = R.id.lbl_new_work_event_type;
            TextView lblNewWorkEventType = ViewBindings.findChildViewById(rootView, id);
            if (lblNewWorkEventType == null) {
                break missingId;
            }

            id = R.id.lbl_work_event_type;
            TextView lblWorkEventType = ViewBindings.findChildViewById(rootView, id);
            if (lblWorkEventType == null) {
                break missingId;
            }

            // Reached after all five lookups succeed; a root that is not a ConstraintLayout throws
            // ClassCastException.
            return new LayoutWorkEventResumeDialogBinding((ConstraintLayout) rootView, header,
                layoutFooter, lblFooter, lblNewWorkEventType, lblWorkEventType);
        }
        // For example, without lbl_footer the failing id is R.id.lbl_footer, and the two type
        // labels after it are never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
