/*
 * Binds the work-event confirmation dialog layout: cancel and OK buttons, header and footer
 * containers, a machine name label, two work-event type labels, and a comment field. Both inflate
 * overloads end in bind, which finds the nine child views by id in constructor order and throws
 * for the first one absent. The comment input is exposed twice, as its TextInputLayout and as its
 * TextInputEditText, in two separate fields.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

/**
 * The {@link ViewBinding} for the {@code layout_work_event_confirmation_dialog.xml} layout file.
 */
public final class LayoutWorkEventConfirmationDialogBinding implements ViewBinding {
    /**
     * Root returned by getRoot; it is cast from the inflated View in bind.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The cancel button.
     */
    @NonNull
    public final MaterialButton btnCancel;

    /**
     * The OK button.
     */
    @NonNull
    public final MaterialButton btnOk;

    /**
     * The dialogue header layout.
     */
    @NonNull
    public final LinearLayoutCompat header;

    /**
     * The comment input layout.
     */
    @NonNull
    public final TextInputLayout layoutComment;

    /**
     * The dialogue footer layout.
     */
    @NonNull
    public final LinearLayoutCompat layoutFooter;

    /**
     * The machine name label.
     */
    @NonNull
    public final MaterialTextView lblMachineName;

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

    /**
     * The comment input text view.
     */
    @NonNull
    public final TextInputEditText txtComment;

    /**
     * Private, so instances are built only by bind after each view has been found.
     */
    private LayoutWorkEventConfirmationDialogBinding(@NonNull ConstraintLayout rootView,
        @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnOk,
        @NonNull LinearLayoutCompat header, @NonNull TextInputLayout layoutComment,
        @NonNull LinearLayoutCompat layoutFooter, @NonNull MaterialTextView lblMachineName,
        @NonNull TextView lblNewWorkEventType, @NonNull TextView lblWorkEventType,
        @NonNull TextInputEditText txtComment) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnOk = btnOk;
        this.header = header;
        this.layoutComment = layoutComment;
        this.layoutFooter = layoutFooter;
        this.lblMachineName = lblMachineName;
        this.lblNewWorkEventType = lblNewWorkEventType;
        this.lblWorkEventType = lblWorkEventType;
        this.txtComment = txtComment;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutWorkEventConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root is returned unattached and without layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWorkEventConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // With attach false the inflater returns the layout's own root; with true it would return
        // parent, and bind would search that instead. Attaching is done by addView below.
        View root = inflater.inflate(R.layout.layout_work_event_confirmation_dialog, parent, false);
        // A true flag with a null parent throws NullPointerException here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutWorkEventConfirmationDialogBinding bind(@NonNull View rootView) {
        // Each lookup stores its id first so a missing view can be named in the exception.
        int id;
        missingId: {
            id = R.id.btn_cancel;
            MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_ok;
            MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
            if (btnOk == null) {
                break missingId;
            }

            // R.id.header is also used by the transfer and resume layouts; the lookup is limited
            // to this root, so views with the same id elsewhere do not match.
            id = R.id.header;
            LinearLayoutCompat header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.layout_comment;
            TextInputLayout layoutComment = ViewBindings.findChildViewById(rootView, id);
            if (layoutComment == null) {
                break missingId;
            }

            id = R.id.layout_footer;
            LinearLayoutCompat layoutFooter = ViewBindings.findChildViewById(rootView, id);
            if (layoutFooter == null) {
                break missingId;
            }

            id = R.id.lbl_machine_name;
            MaterialTextView lblMachineName = ViewBindings.findChildViewById(rootView, id);
            if (lblMachineName == null) {
                break missingId;
            }

            // lblNewWorkEventType and lblWorkEventType are distinct ids. Swapping them in the
            // layout would not fail here, because both are plain TextView.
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

            // The lookup takes its type from the variable. If the layout holds a plain EditText
            // under this id, the assignment throws ClassCastException rather than reporting a
            // missing view.
            id = R.id.txt_comment;
            TextInputEditText txtComment = ViewBindings.findChildViewById(rootView, id);
            if (txtComment == null) {
                break missingId;
            }

            // All nine views were found; the root cast fails with ClassCastException if the root
            // is not a ConstraintLayout.
            return new LayoutWorkEventConfirmationDialogBinding((ConstraintLayout) rootView,
                btnCancel, btnOk, header, layoutComment, layoutFooter, lblMachineName,
                lblNewWorkEventType, lblWorkEventType, txtComment);
        }
        // The full resource name, such as "ca.norvatro.gsflog:id/txt_comment", is put into the message,
        // so the missing id is named exactly.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
