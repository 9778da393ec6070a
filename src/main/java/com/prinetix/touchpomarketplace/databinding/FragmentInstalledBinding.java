// Hand-written view binding, in the generated form, of res/layout/fragment_installed.xml.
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
 * Holds direct references to the views of fragment_installed, built only when all three lookups
 * succeed.
 */
public final class FragmentInstalledBinding {
    /**
     * The root is typed FrameLayout and is taken by a cast in bind, not found by id.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final SwipeRefreshLayout refresher;

    @NonNull
    public final RecyclerView installedAppsList;

    @NonNull
    public final TextView empty;

    private FragmentInstalledBinding(@NonNull FrameLayout rootView,
            @NonNull SwipeRefreshLayout refresher, @NonNull RecyclerView installedAppsList,
            @NonNull TextView empty) {
        this.rootView = rootView;
        this.refresher = refresher;
        this.installedAppsList = installedAppsList;
        this.empty = empty;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Matches the three-argument form used from a fragment's onCreateView. Passing attachToParent
     * true needs a non-null parent.
     */
    @NonNull
    public static FragmentInstalledBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false here even when attachToParent is true. The view is added below,
        // after its layout params have been built from the parent.
        View root = inflater.inflate(R.layout.fragment_installed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentInstalledBinding bind(@NonNull View rootView) {
        int id;
        // Each id is set before its lookup, so a break names the missing view in the error below.
        missingId: {
            // Checked first, so a layout missing every view reports refresher.
            id = R.id.refresher;
            SwipeRefreshLayout refresher = rootView.findViewById(id);
            if (refresher == null) {
                break missingId;
            }

            id = R.id.installed_apps_list;
            RecyclerView installedAppsList = rootView.findViewById(id);
            if (installedAppsList == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = rootView.findViewById(id);
            if (empty == null) {
                break missingId;
            }

            // The FrameLayout cast happens only after all three views are found.
            return new FragmentInstalledBinding((FrameLayout) rootView, refresher,
                    installedAppsList, empty);
        }
        // Unknown ids make getResourceName throw its own exception before the NullPointerException
        // is built.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
