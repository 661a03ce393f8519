/*
 * Wraps the text input item layout, whose root is itself a TextView with no children to look up,
 * so bind only checks for null and casts. The inflate overloads follow the same path as the other
 * bindings and hand the root to bind.
 */
package ca.norvatro.gsflog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ca.norvatro.gsflog.R;

/**
 * The {@link ViewBinding} for the {@code layout_text_input_item.xml} layout file.
 */
public final class LayoutTextInputItemBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private LayoutTextInputItemBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutTextInputItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutTextInputItemBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_text_input_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutTextInputItemBinding bind(@NonNull View rootView) {
        // Java does not enforce the NonNull annotation, so a null can still arrive; the message
        // names the parameter.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the layout root is anything other than a TextView.
        return new LayoutTextInputItemBinding((TextView) rootView);
    }
}
