// Hand-written view binding, in the generated form, of res/layout/item_market.xml.
package com.prinetix.touchpomarketplace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.prinetix.touchpomarketplace.R;

/**
 * Holds the views of one item_market row: the LinearLayout root, which is also wrapper, and seven
 * children found by id. bind builds an instance only when all seven exist.
 */
public final class ItemMarketBinding {
    /**
     * The root handed out by getRoot, identical to wrapper.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Taken from the root by a cast, not by findViewById, so no missing-view error can name it.
     */
    @NonNull
    public final LinearLayout wrapper;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView version;

    @NonNull
    public final TextView description;

    /**
     * Located and required like the others, so a layout without it cannot be bound at all, even if
     * a caller never touches it.
     */
    @NonNull
    public final ProgressBar installProgress;

    @NonNull
    public final Button installButton;

    @NonNull
    public final TextView installedLabel;

    /**
     * Private: instances come only from inflate or bind, which guarantees that every field is set.
     */
    private ItemMarketBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout wrapper,
            @NonNull ImageView icon, @NonNull TextView name, @NonNull TextView version,
            @NonNull TextView description, @NonNull ProgressBar installProgress,
            @NonNull Button installButton, @NonNull TextView installedLabel) {
        this.rootView = rootView;
        this.wrapper = wrapper;
        this.icon = icon;
        this.name = name;
        this.version = version;
        this.description = description;
        this.installProgress = installProgress;
        this.installButton = installButton;
        this.installedLabel = installedLabel;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMarketBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the inflater from attaching, so the returned view is the row itself. The
        // parent is still used to build its layout params.
        View root = inflater.inflate(R.layout.item_market, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws here, before bind is reached.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMarketBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Casting first means a non-LinearLayout root fails at once with ClassCastException.
            // The labelled block then handles only absent children.
            LinearLayout wrapper = (LinearLayout) rootView;

            // Every lookup writes id before it searches, so a break leaves id pointing at the
            // first child that was not found.
            id = R.id.icon;
            ImageView icon = rootView.findViewById(id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            id = R.id.version;
            TextView version = rootView.findViewById(id);
            if (version == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = rootView.findViewById(id);
            if (description == null) {
                break missingId;
            }

            // Layout ids use underscores while fields use camel case. install_progress,
            // install_button and installed_label map to installProgress, installButton and
            // installedLabel.
            id = R.id.install_progress;
            ProgressBar installProgress = rootView.findViewById(id);
            if (installProgress == null) {
                break missingId;
            }

            id = R.id.install_button;
            Button installButton = rootView.findViewById(id);
            if (installButton == null) {
                break missingId;
            }

            id = R.id.installed_label;
            TextView installedLabel = rootView.findViewById(id);
            if (installedLabel == null) {
                break missingId;
            }

            // The root is passed twice, once as rootView and once as wrapper.
            return new ItemMarketBinding((LinearLayout) rootView, wrapper, icon, name, version,
                    description, installProgress, installButton, installedLabel);
        }
        // Reached only through a break. It reports one missing view even when several are absent,
        // because the lookups after the first failure never run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
