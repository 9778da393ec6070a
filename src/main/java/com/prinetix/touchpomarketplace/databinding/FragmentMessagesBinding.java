// Hand-written view binding, in the generated form, of res/layout/fragment_messages.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds the views of fragment_messages once bind has found them, so callers reach them as fields
 * instead of repeating lookups. A constructed instance never has a null field, because bind throws
 * before building one if any lookup fails.
 */
public final class FragmentMessagesBinding {
    /**
     * The layout's top view. bind casts it to FrameLayout, so the layout's root must be one, or
     * binding fails with a ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final SwipeRefreshLayout refresher;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final TextView empty;

    /**
     * Only bind calls this, and only after all three lookups have succeeded.
     */
    private FragmentMessagesBinding(@NonNull FrameLayout rootView,
            @NonNull SwipeRefreshLayout refresher, @NonNull RecyclerView list,
            @NonNull TextView empty) {
        this.rootView = rootView;
        this.refresher = refresher;
        this.list = list;
        this.empty = empty;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false lets the parent supply layout params while still returning
        // the inflated view itself rather than the parent. Attaching is left to addView below.
        View root = inflater.inflate(R.layout.fragment_messages, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMessagesBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its id before the lookup, so breaking out leaves id naming the first
        // view not found. The order of the steps decides which missing view is reported. For
        // example, if refresher exists but list does not, id is R.id.list and the message carries
        // list's resource name.
        missingId: {
            id = R.id.refresher;
            SwipeRefreshLayout refresher = rootView.findViewById(id);
            if (refresher == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = rootView.findViewById(id);
            if (list == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = rootView.findViewById(id);
            if (empty == null) {
                break missingId;
            }

            return new FragmentMessagesBinding((FrameLayout) rootView, refresher, list, empty);
        }
        // getResourceName gives the full "package:type/entry" form, which is clearer in a crash
        // log than the raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
