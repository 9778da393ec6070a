// Hand-written view binding, in the generated form, of res/layout/fragment_home.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds direct references to the views of fragment_home, built only when every required view is
 * present.
 */
public final class FragmentHomeBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * The same object as rootView, because the layout's root is the coordinator itself.
     */
    @NonNull
    public final CoordinatorLayout homeContent;

    @NonNull
    public final SwipeRefreshLayout refresher;

    @NonNull
    public final RecyclerView availableAppsList;

    @NonNull
    public final TextView empty;

    /**
     * Private, so bind is the only source of instances.
     */
    private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
            @NonNull CoordinatorLayout homeContent, @NonNull SwipeRefreshLayout refresher,
            @NonNull RecyclerView availableAppsList, @NonNull TextView empty) {
        this.rootView = rootView;
        this.homeContent = homeContent;
        this.refresher = refresher;
        this.availableAppsList = availableAppsList;
        this.empty = empty;
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the root's layout_* attributes are turned into layout params of
        // the parent's type. attachToRoot stays false so that adding the view is a separate step.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Taken from the root by a cast instead of a lookup. A root of another type throws
            // ClassCastException before any id check.
            CoordinatorLayout homeContent = (CoordinatorLayout) rootView;

            id = R.id.refresher;
            SwipeRefreshLayout refresher = rootView.findViewById(id);
            if (refresher == null) {
                break missingId;
            }

            id = R.id.available_apps_list;
            RecyclerView availableAppsList = rootView.findViewById(id);
            if (availableAppsList == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = rootView.findViewById(id);
            if (empty == null) {
                break missingId;
            }

            // Reached only when refresher, list and empty text were all found.
            return new FragmentHomeBinding((CoordinatorLayout) rootView, homeContent, refresher,
                    availableAppsList, empty);
        }
        // id still holds the lookup that failed, so the message names that view's full resource
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
