/*
 * Binds the transfer layout: a header with its text, an end button, a progress bar, and separate
 * labels, dividers and RecyclerView lists for files sent and files received. Both inflate
 * overloads pass the inflated root to bind, which looks up all eleven child views by id in a fixed
 * order and builds the binding only after every lookup succeeds. A missing id ends the lookups and
 * is reported by its resource name, and no partial binding is returned. The fields are final and
 * public, so callers read the views directly but cannot replace them.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

/**
 * The {@link ViewBinding} for the {@code layout_transfer.xml} layout file.
 */
public final class LayoutTransferBinding implements ViewBinding {
    /**
     * Root of the layout, returned by getRoot as a ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The end button.
     */
    @NonNull
    public final MaterialButton btnEnd;

    /**
     * The divider.
     */
    @NonNull
    public final MaterialDivider divider;

    /**
     * The divider of the files received section.
     */
    @NonNull
    public final MaterialDivider dividerReceived;

    /**
     * The divider of the files sent section.
     */
    @NonNull
    public final MaterialDivider dividerSent;

    /**
     * The header layout of the view.
     */
    @NonNull
    public final FrameLayout header;

    /**
     * The label for files received.
     */
    @NonNull
    public final MaterialTextView lblFilesReceived;

    /**
     * The label for files sent.
     */
    @NonNull
    public final MaterialTextView lblFilesSent;

    /**
     * The receive list of the view.
     */
    @NonNull
    public final RecyclerView lstFilesReceived;

    /**
     * The send list of the view.
     */
    @NonNull
    public final RecyclerView lstFilesSent;

    /**
     * The progress bar.
     */
    @NonNull
    public final LinearProgressIndicator progressBar;

    /**
     * The header text.
     */
    @NonNull
    public final TextView txtHeader;

    /**
     * Private, so an instance comes only from bind, which has already checked that each argument
     * was found.
     */
    private LayoutTransferBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnEnd,
        @NonNull MaterialDivider divider, @NonNull MaterialDivider dividerReceived,
        @NonNull MaterialDivider dividerSent, @NonNull FrameLayout header,
        @NonNull MaterialTextView lblFilesReceived, @NonNull MaterialTextView lblFilesSent,
        @NonNull RecyclerView lstFilesReceived, @NonNull RecyclerView lstFilesSent,
        @NonNull LinearProgressIndicator progressBar, @NonNull TextView txtHeader) {
        this.rootView = rootView;
        this.btnEnd = btnEnd;
        this.divider = divider;
        this.dividerReceived = dividerReceived;
        this.dividerSent = dividerSent;
        this.header = header;
        this.lblFilesReceived = lblFilesReceived;
        this.lblFilesSent = lblFilesSent;
        this.lstFilesReceived = lstFilesReceived;
        this.lstFilesSent = lstFilesSent;
        this.progressBar = progressBar;
        this.txtHeader = txtHeader;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutTransferBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attachToParent false; the root is returned unattached
        // and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutTransferBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent goes to the inflater only for layout params. With false the inflater returns
        // the layout's root rather than parent, and attaching is done by addView below.
        View root = inflater.inflate(R.layout.layout_transfer, parent, false);
        // attachToParent true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutTransferBinding bind(@NonNull View rootView) {
        // Each lookup stores its id first so a missing view can be named in the exception.
        int id;
        missingId: {
            // Ids are checked in the order of the constructor's parameters, so the first missing
            // one in that order is the one reported.
            id = R.id.btn_end;
            MaterialButton btnEnd = ViewBindings.findChildViewById(rootView, id);
            if (btnEnd == null) {
                break missingId;
            }

            id = R.id.divider;
            MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.dividerReceived;
            MaterialDivider dividerReceived = ViewBindings.findChildViewById(rootView, id);
            if (dividerReceived == null) {
                break missingId;
            }

            id = R.id.dividerSent;
            MaterialDivider dividerSent = ViewBindings.findChildViewById(rootView, id);
            if (dividerSent == null) {
                break missingId;
            }

            // header and txtHeader are looked up separately from the root, and the code does not
            // require txtHeader to sit inside header.
            id = R.id.header;
            FrameLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.lbl_files_received;
            MaterialTextView lblFilesReceived = ViewBindings.findChildViewById(rootView, id);
            if (lblFilesReceived == null) {
                break missingId;
            }

            id = R.id.lbl_files_sent;
            MaterialTextView lblFilesSent = ViewBindings.findChildViewById(rootView, id);
            if (lblFilesSent == null) {
                break missingId;
            }

            // This binding sets no adapter or layout manager on either list.
            id = R.id.lst_files_received;
            RecyclerView lstFilesReceived = ViewBindings.findChildViewById(rootView, id);
            if (lstFilesReceived == null) {
                break missingId;
            }

            id = R.id.lst_files_sent;
            RecyclerView lstFilesSent = ViewBindings.findChildViewById(rootView, id);
            if (lstFilesSent == null) {
                break missingId;
            }

            id = R.id.progressBar;
            LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.txtHeader;
            TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
            if (txtHeader == null) {
                break missingId;
            }

            // Reached only when all eleven lookups returned a view; the root cast throws
            // ClassCastException if the layout's root is not a ConstraintLayout.
            return new LayoutTransferBinding((ConstraintLayout) rootView, btnEnd, divider,
                dividerReceived, dividerSent, header, lblFilesReceived, lblFilesSent,
                lstFilesReceived, lstFilesSent, progressBar, txtHeader);
        }
        // For example, if lst_files_sent is absent, id was last set to R.id.lst_files_sent. That
        // name is reported, even though progressBar and txtHeader were never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
