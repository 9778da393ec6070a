// Hand-written view binding, in the generated form, of res/layout/activity_main.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds direct references to the views of activity_main. An instance exists only when bind found
 * every required view.
 */
public final class ActivityMainBinding {
    @NonNull
    private final DrawerLayout rootView;

    /**
     * This is the same object as rootView. The layout's root is itself the drawer, so bind casts
     * the root instead of searching for it.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final NavigationView navigation;

    /**
     * Private, so bind is the only way to get an instance, and every field is filled.
     */
    private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
            @NonNull Toolbar toolbar, @NonNull FrameLayout fragmentContainer,
            @NonNull NavigationView navigation) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.fragmentContainer = fragmentContainer;
        this.navigation = navigation;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent, so layout_* attributes on the root are not applied until the
        // caller attaches the returned root.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id before it searches, so a break leaves id naming the first view that
        // was not found, and the code after the block reports it.
        missingId: {
            // If the root is not a DrawerLayout, this throws ClassCastException before any lookup,
            // instead of the missing-view error.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.fragment_container;
            FrameLayout fragmentContainer = rootView.findViewById(id);
            if (fragmentContainer == null) {
                break missingId;
            }

            id = R.id.navigation;
            NavigationView navigation = rootView.findViewById(id);
            if (navigation == null) {
                break missingId;
            }

            // Reached only when the toolbar, container and navigation view were all found.
            return new ActivityMainBinding((DrawerLayout) rootView, drawerLayout, toolbar,
                    fragmentContainer, navigation);
        }
        // getResourceName returns the full package:type/entry name of the missing id, which makes
        // the message clear about which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
